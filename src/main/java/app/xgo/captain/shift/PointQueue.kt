package app.xgo.captain.shift

object PointQueue {
    const val QUEUE_MAX = 300

    /** Next seq: lastSeq+1 (0 when there is none), never below current. */
    fun nextSeq(lastSeq: Long?, current: Long?): Long {
        // Example: lastSeq 4 and current 2 give 5; lastSeq null and current 9 give 9.
        var seq = if (lastSeq == null) 0L else lastSeq + 1
        if (current != null && current > seq) seq = current
        return seq
    }

    /** Send oldest-first; stop at the first RETRY.
     *  Stops entirely on NO_SHIFT (clears the whole queue). */
    suspend fun drain(store: PointStore, shiftId: Long, send: suspend (QueuedPoint) -> SendResult): DrainResult {
        var sent = 0
        // This is one snapshot, so points enqueued during the loop wait for the next drain.
        val list = store.list(shiftId)
        var i = 0
        while (i < list.size) {
            val p = list[i]
            val res = send(p)
            // The remaining count includes p itself, which stays queued.
            if (res == SendResult.RETRY) return DrainResult(sent, list.size - i, "retry")
            if (res == SendResult.NO_SHIFT) {
                store.clearExcept(null)
                return DrainResult(sent, 0, "no_shift")
            }
            store.remove(shiftId, p.seq)
            if (res == SendResult.OK) sent++
            // DROP: removed, not counted as synced.
            i++
        }
        return DrainResult(sent, 0, "empty")
    }

    /** Enqueue; drops the first listed points beyond max. */
    fun enqueue(store: PointStore, p: QueuedPoint, max: Int = QUEUE_MAX) {
        store.put(p)
        val list = store.list(p.shiftId)
        val over = list.size - max
        // With max 300 and 302 listed, the first two go, possibly p itself.
        if (over > 0) list.take(over).forEach { store.remove(it.shiftId, it.seq) }
    }
}
