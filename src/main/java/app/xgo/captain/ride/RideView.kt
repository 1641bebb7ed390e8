package app.xgo.captain.ride

// ── Pure slice the screen renders from ──
data class RideView(
    val id: Long?,
    val data: RideDetail?,
    val error: String?,
    val approach: Approach?,
    val busy: RideAction?,
    val msg: String?,
    val hasStart: Boolean,
    val noGps: Boolean,
    val dist: Pair<String, String>,
    val receipt: Receipt?,
    val slideReset: Int = 0,
    val rating: CustomerRating? = null,
)
