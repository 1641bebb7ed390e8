/*
 * Immutable record of one queued location fix, identified by shiftId and seq.
 */
package app.xgo.captain.shift

data class QueuedPoint(
    val shiftId: Long, val seq: Long, val lat: Double, val lng: Double,
    val accuracy: Int?, val speed: Double?, val at: Long, val beat: Boolean = false,
)
