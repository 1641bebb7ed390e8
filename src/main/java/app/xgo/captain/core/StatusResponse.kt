/*
 * Holds nullable wallet, shift, today and ban parts plus two Boolean flags.
 */
package app.xgo.captain.core

data class StatusResponse(
    val wallet: Wallet?,
    val shift: ServerShift?,
    val hasShift: Boolean,
    val today: Today?,
    val ban: Ban?,
    val hasBan: Boolean
)
