package app.xgo.captain.shift

/** Outcome of one drain pass: how much sent, how much left, why it stopped. */
data class DrainResult(val sent: Int, val left: Int, val stop: String)
