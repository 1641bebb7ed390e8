package app.xgo.captain.account

/** Документ водителя. */
data class Doc(
    val kind: String,
    val sides: List<String>,
    val expires: String?,
)
