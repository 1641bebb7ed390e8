package app.xgo.captain.rides

/** One trip from /captain/rides. */
data class RideRow(
    val id: Long, val fromText: String?, val toText: String?,
    val fare: Long?, val commission: Long?, val stars: Int?,
    val status: String, val at: Long?,
)
