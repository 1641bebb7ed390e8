/*
 * Keeps points in insertion order under the object's lock, and a repeated shiftId and seq pair
 * replaces the earlier point. Subclasses override saved; it follows every put, but remove and
 * clearExcept call it only when something went.
 */
package app.xgo.captain.shift

/** In-memory point store keyed by "shiftId:seq"; [saved] is called after each change. */
open class MemoryPointStore : PointStore {
    protected val m = LinkedHashMap<String, QueuedPoint>()

    @Synchronized override fun put(p: QueuedPoint) {
        m["${p.shiftId}:${p.seq}"] = p
        saved()
    }

    @Synchronized override fun list(shiftId: Long): List<QueuedPoint> =
        m.values.filter { it.shiftId == shiftId }.sortedBy { it.seq }

    @Synchronized override fun remove(shiftId: Long, seq: Long) {
        if (m.remove("$shiftId:$seq") != null) saved()
    }

    @Synchronized override fun clearExcept(keep: Long?) {
        // A null keep clears every shift.
        if (m.entries.removeAll { keep == null || it.value.shiftId != keep }) saved()
    }

    protected open fun saved() {}
}
