/*
 * Groups five Double settings into one immutable value with generated equals and copy.
 */
package app.xgo.captain.core

data class Config(
    val pollSeconds: Double,
    val trackSeconds: Double,
    val slideMs: Double,
    val declinePenalty: Double,
    val offerSeconds: Double,
)
