/*
 * Immutable location fix with optional accuracy and heading.
 */
package app.xgo.captain.core

data class Pos(
    val lat: Double,
    val lng: Double,
    val acc: Int?,
    val at: Long,
    val heading: Double? = null,
)
