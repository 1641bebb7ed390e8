package app.xgo.captain.account

/** A loyalty tier: its name, colour, monthly ride count and optional percentage [officePct]. */
data class TierRow(val id: Long, val name: String, val color: String, val monthlyRides: Int, val officePct: Double?)
