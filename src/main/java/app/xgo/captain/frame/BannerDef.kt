package app.xgo.captain.frame

/** Баннер рамы. */
data class BannerDef(
    val id: String,
    val tone: BannerTone,
    val icon: String,
    val text: String,
    /** Необязательное действие баннера. */
    val action: String? = null,
)
