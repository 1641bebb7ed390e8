package app.xgo.captain.shift

/** Seam: the offline point queue. */
interface PointStore {
    fun clearExcept(keep: Long?)
    /**
     * drain and enqueue treat this order as oldest first.
     */
    fun list(shiftId: Long): List<QueuedPoint>
    fun put(p: QueuedPoint)
    fun remove(shiftId: Long, seq: Long)
}
