/*
 * Nullable Boolean flags; shopTopup and contests default to null when omitted.
 */
package app.xgo.captain.core

data class Features(
    val transfer: Boolean?,
    val topup: Boolean?,
    val push: Boolean?,
    val doneWithoutGps: Boolean?,
    val shopTopup: Boolean? = null,
    val contests: Boolean? = null,
)
