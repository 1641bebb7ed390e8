package app.xgo.captain.account

/** Loyalty tier snapshot: the available [tiers], the current tier id, ride counts for this
 * and the previous month, and the next tier's name with the rides left to reach it. */
data class TiersData(
    val enabled: Boolean,
    val tiers: List<TierRow>,
    val currentId: Long?,
    val manual: Boolean,
    val monthRides: Int,
    val lastMonthRides: Int,
    val nextName: String?,
    val ridesLeft: Int?,
)
