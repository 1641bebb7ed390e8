package app.xgo.captain.wallet

// ---------- Earnings chart bar. ----------
data class Bar(val day: String, val net: Long, val x: Double, val y: Double, val w: Double, val h: Double)
