package app.xgo.captain.wallet

// ---------- Driver contests. ----------
data class Contest(
    val id: Long, val title: String, val type: String, val target: Int,
    val rides: Int, val reached: Boolean, val prizeText: String,
    val status: String, val startSy: String, val endSy: String,
)
