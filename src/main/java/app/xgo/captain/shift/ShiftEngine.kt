package app.xgo.captain.shift

import app.xgo.captain.core.Notice
import app.xgo.captain.core.Parse
import app.xgo.captain.core.Pos
import app.xgo.captain.core.ServerShift
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.core.Store
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.GpsHealth
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * محرّك الوردية: يتابع الموقع ويرسل النقاط للخادم عبر طابور PointStore.
 * عيّنة لكل حركة ذات معنى (≥30م) أو نبضة دورية حسب فترة التتبّع.
 * عند رفض الخادم بـno_shift تُنهى الوردية محليًا.
 */
class ShiftEngine(
    private val store: Store,
    private val api: Api,
    private val queue: PointStore,
    private val scope: CoroutineScope,
    private val locator: Locator,
    /** يُستدعى لطلب إذن الموقع. */
    var requestPermission: suspend () -> Boolean = { false },
    private val emit: (String) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private var watching = false
    private var draining = false
    private var seq: Long? = null
    private var seqShift: Long? = null
    private var lastSent: Triple<Double, Double, Long>? = null // lat,lng,at
    private var beatJob: Job? = null
    private var lostJob: Job? = null
    private var acquireJob: Job? = null
    private var acquire: CompletableDeferred<Fix?>? = null
    private var acquireBest: Fix? = null // أدقّ لقطة رآتها المحاولة (لرسالة المهلة)
    private var acquireDenied: Boolean = false
    /** Counts the starts and stops that changed the shift here; a server answer asked for before one is stale. */
    var changes = 0L
        private set

    private fun shift(): ShiftState = store.get().shift
    /** The fix's accuracy; a NaN or infinite one is treated as unknown. */
    private fun Fix.knownAccuracy(): Double? = accuracy?.takeIf { it.isFinite() }
    private fun trackMs(): Long =
        (max(5.0, store.get().config.trackSeconds.takeIf { it > 0.0 } ?: 20.0) * 1000).toLong()

    fun onFix(f: Fix) {
        val acc = f.knownAccuracy()?.roundToInt()
        val now = clock()
        // الاتجاه يُعتمد فقط عند حركة فعلية
        val heading = f.heading?.takeIf { it.isFinite() && (f.speed ?: 0.0) > 1.0 }
        store.set { it.copy(pos = Pos(f.lat, f.lng, acc, now, heading)) }
        when (val sh = shift()) {
            is ShiftState.Acquiring -> {
                store.set { it.copy(shift = sh.copy(acc = acc)) }
                val best = acquireBest
                // A missing, NaN or infinite accuracy counts as 1e9, so any fix that has an accuracy
                // replaces one that has none. This best fix only feeds the timeout message.
                if (best == null || (f.knownAccuracy() ?: 1e9) < (best.knownAccuracy() ?: 1e9)) acquireBest = f
                // Acquisition ends early only for a fix with a known accuracy of 150 m or better.
                // Other fixes wait for the 30 s timeout.
                if (acc != null && acc <= ACQUIRE_MAX_ACC) finishAcquire(f)
            }
            is ShiftState.On -> {
                armLost()
                store.set {
                    it.copy(shift = sh.copy(
                        gps = if (acc != null && acc > 50) GpsHealth.WEAK else GpsHealth.OK,
                        acc = acc, lastFixAt = now
                    ))
                }
                val ls = lastSent
                // لا نرسل إلا عند حركة كافية أو بعد مرور فترة التتبّع
                if (ls != null && Fmt.haversineKm(ls.first, ls.second, f.lat, f.lng) < MIN_MOVE_KM &&
                    now - ls.third < trackMs()) return
                scope.launch { record(f.lat, f.lng, acc, f.speed, beat = false) }
            }
            else -> {}
        }
    }

    fun onDenied() {
        when (val sh = shift()) {
            is ShiftState.Acquiring -> {
                acquireDenied = true
                finishAcquire(null)
            }
            is ShiftState.On -> store.set { it.copy(shift = sh.copy(gps = GpsHealth.DENIED)) }
            else -> {}
        }
    }

    private fun beginWatch() {
        // Repeated calls start the locator only once.
        if (watching) return
        watching = true
        locator.start(this::onFix, ::onDenied)
    }

    private fun stopWatch() {
        if (watching) locator.stop()
        watching = false
    }

    private fun armLost() {
        lostJob?.cancel()
        lostJob = scope.launch {
            delay(LOST_AFTER_MS)
            val sh = shift()
            // This timer restarts on every fix. After 45 s with no fix the shift is marked LOST,
            // unless the permission was denied.
            if (sh is ShiftState.On && sh.gps != GpsHealth.DENIED) {
                store.set { st -> st.copy(shift = sh.copy(gps = GpsHealth.LOST)) }
            }
        }
    }

    private fun startBeat() {
        beatJob?.cancel()
        beatJob = scope.launch {
            while (isActive) {
                // Ticks at half the track period but never slower than every 10 s, so a 20 s
                // period ticks every 10 s and an 8 s period every 4 s.
                delay(min(trackMs() / 2, 10_000L))
                val st = store.get()
                if (st.shift !is ShiftState.On) continue
                val now = clock()
                val fix = st.pos
                val ls = lastSent
                // A beat re-sends the last fix only if it is under two minutes old and about one
                // track period has passed since the last send. The 500 ms slack lets a tick at
                // half the period still qualify on its second pass. Otherwise the tick only
                // retries the queue.
                val canReplay = fix != null && (now - fix.at) < BEAT_MAX_AGE_MS &&
                    (ls == null || (now - ls.third) >= trackMs() - 500)
                if (canReplay) {
                    // نعيد آخر إحداثيات معروفة كنبضة.
                    record(fix!!.lat, fix.lng, fix.acc, null, beat = true)
                } else flush()
            }
        }
    }

    private suspend fun record(lat: Double, lng: Double, acc: Int?, speed: Double?, beat: Boolean) {
        val sh = shift() as? ShiftState.On ?: return
        // رقم التسلسل يُعاد ضبطه عند تغيّر الوردية.
        if (seqShift != sh.id || seq == null) {
            seqShift = sh.id
            seq = PointQueue.nextSeq(null, seq)
        }
        val s = seq!!
        val at = clock()
        val p = QueuedPoint(shiftId = sh.id, seq = s, lat = lat, lng = lng,
            accuracy = acc, speed = speed, at = at, beat = beat)
        // Both the sequence number and lastSent advance before enqueueing. A storage failure is
        // swallowed, and flush still runs.
        seq = seq!! + 1
        lastSent = Triple(lat, lng, p.at)
        try { PointQueue.enqueue(queue, p) } catch (_: Throwable) { }
        flush()
    }

    /** إرسال نقطة واحدة. */
    suspend fun sendOne(p: QueuedPoint): SendResult {
        try {
            val b = JSONObject().put("lat", p.lat).put("lng", p.lng).put("seq", p.seq)
            p.accuracy?.let { b.put("accuracy", it) }
            p.speed?.let { b.put("speed", it) }
            val r = withContext(Dispatchers.IO) { api.post("/captain/shift/point", b, 12_000) }
            if (r.data.optBoolean("appended")) {
                // نزيد عدّاد النقاط إن كانت النقطة للوردية الحالية.
                val sh = shift()
                if (sh is ShiftState.On && sh.id == p.shiftId) {
                    store.set { it.copy(shift = sh.copy(points = sh.points + 1)) }
                }
            }
            return SendResult.OK
        } catch (e: ApiError) {
            if (e.code == "no_shift") return SendResult.NO_SHIFT
            // The no_shift code wins over any status. Status 0, 5xx, 401 and 429 are retried, and
            // every other error drops the point.
            if (e.status == 0 || e.status >= 500 || e.status == 401 || e.status == 429) return SendResult.RETRY
            return SendResult.DROP
        } catch (_: Exception) {
            return SendResult.RETRY
        }
    }

    suspend fun flush() {
        // نحتاج معرّف الوردية: الفعّالة أو التي قيد الإيقاف.
        val sh = shift()
        val shiftId: Long
        when (sh) {
            is ShiftState.On -> shiftId = sh.id
            is ShiftState.Stopping -> shiftId = sh.id
            else -> return
        }
        // Flushes from record, the beat loop and foregrounding can overlap. The later ones return
        // at once, and the finally block always releases the flag.
        if (draining) return
        draining = true
        try {
            val res = PointQueue.drain(queue, shiftId, ::sendOne)
            if (res.stop == "no_shift") {
                // الخادم أغلق الوردية.
                endLocal()
                store.set { it.copy(notice = Notice("الوردية انسكرت بالخادم — بلّشها من جديد لتستقبل طلبات", "warn", clock())) }
                emit.invoke("poll-now")
            }
        } finally {
            draining = false
        }
    }

    private fun finishAcquire(f: Fix?) {
        acquireJob?.cancel()
        // acquire is cleared before completing, so a later timeout or denial finds nothing to
        // complete.
        val pending = acquire
        acquire = null
        pending?.complete(f)
    }

    // ── أوامر المستخدم ────────────────────────────────────────────────────

    suspend fun startShift() {
        if (shift() !is ShiftState.Off) return
        acquireBest = null
        acquireDenied = false
        store.set { it.copy(shift = ShiftState.Acquiring(null, clock())) }

        val got = CompletableDeferred<Fix?>()
        acquire = got
        // مهلة صلبة للحصول على لقطة
        acquireJob = scope.launch {
            delay(ACQUIRE_MS)
            finishAcquire(null)
        }
        if (locator.hasPermission()) {
            beginWatch()
        } else {
            val granted = requestPermission.invoke()
            if (!granted) { acquireDenied = true; finishAcquire(null) } else beginWatch()
        }

        val fix = got.await()
        val sh = shift()
        // cancelAcquire or endLocal may have moved the state away from Acquiring while this call
        // waited. The result is then discarded.
        if (sh !is ShiftState.Acquiring) return // أُلغيت المحاولة

        if (fix == null) {
            stopWatch()
            val denied = acquireDenied
            val minAcc = acquireBest?.knownAccuracy()
            val reason = when {
                denied -> "إذن الموقع مرفوض — فعّله وارجع بلّش الوردية"
                minAcc != null -> "ما قدرنا نلقط موقع دقيق (أحسن دقة ${minAcc.roundToInt()} م) — طلّع لمكان مكشوف وجرّب تاني"
                else -> "ما عم يوصلنا موقعك — شغّل الـGPS وجرّب تاني"
            }
            store.set { it.copy(shift = ShiftState.Off(reason, denied)) }
            return
        }
        // The nonce is the clock in base 36 plus 8 hex characters of a random UUID.
        val nonce = "${clock().toString(36)}-${UUID.randomUUID().toString().replace("-", "").take(8)}"
        try {
            val b = JSONObject().put("lat", fix.lat).put("lng", fix.lng)
                .put("accuracy", fix.accuracy ?: JSONObject.NULL).put("nonce", nonce)
            val r = withContext(Dispatchers.IO) { api.post("/captain/shift/start", b) }
            // Marks the start fix as sent, so a nearby fix inside the first track period is not
            // recorded again.
            lastSent = Triple(fix.lat, fix.lng, clock())
            val server = Parse.shift(r.data.optJSONObject("shift"))
                ?: throw ApiError(500, "", "ما زبط فتح الوردية — جرّب تاني")
            // وردية جديدة تبدأ بعدّاد نقاط صفري.
            val opened = r.data.optBoolean("opened")
            changes++
            // A freshly opened shift starts at 0 points. Otherwise the server count is used, then
            // the local count.
            adopt(server, if (opened) 0 else null)
            emit.invoke("shift-changed")
            emit.invoke("poll-now")
        } catch (e: Exception) {
            stopWatch()
            val msg = (e as? ApiError)?.text ?: "ما زبط فتح الوردية — جرّب تاني"
            store.set { it.copy(shift = ShiftState.Off(msg)) }
        }
    }

    fun cancelAcquire() { if (shift() is ShiftState.Acquiring) endLocal() }

    /** يتبنّى وردية معروفة من الخادم. */
    private suspend fun adopt(sh: ServerShift, points: Int? = null) {
        val loc = shift()
        val wasOn = loc is ShiftState.On && loc.id == sh.id
        // The sequence restarts only when the shift id changes. For the same shift, nextSeq
        // reconciles it with the server's lastSeq.
        if (seqShift != sh.id) { seqShift = sh.id; seq = null }
        seq = PointQueue.nextSeq(sh.lastSeq, seq)
        val prev = loc as? ShiftState.On
        store.set { s ->
            s.copy(shift = ShiftState.On(
                id = sh.id, startedAt = sh.startedAt,
                points = points ?: sh.points ?: if (wasOn) prev!!.points else 0,
                // حالة الإشارة والدقة والعمر تبقى من المشاهدة السابقة إن كنّا On
                gps = if (wasOn) prev!!.gps else GpsHealth.OK,
                acc = if (wasOn) prev!!.acc else s.pos?.acc,
                lastFixAt = if (wasOn) prev!!.lastFixAt else null
            ))
        }
        if (locator.hasPermission()) beginWatch() else onDenied()
        armLost(); startBeat()
        // ننظّف نقاط الورديات الأخرى من الطابور.
        try {
            val keep = sh.id
            queue.clearExcept(keep)
            // التسلسل لا ينزل تحت آخر نقطة باقية في الطابور.
            val left = queue.list(keep)
            // The next sequence is kept above the last listed queued point. If that point has seq
            // 41, seq becomes at least 42.
            if (left.isNotEmpty()) seq = maxOf(seq ?: 0L, left.last().seq + 1)
        } catch (_: Throwable) { /* فشل التخزين لا يُسقط مسار التبنّي */ }
        flush()
    }

    /** تطبيق حالة الخادم على الحالة المحلية. [since] is [changes] when the answer was asked for. */
    suspend fun syncShift(sh: ServerShift?, has: Boolean = true, since: Long = changes) {
        // An answer asked for before a start or stop here may predate it; the next poll brings the server's state.
        if (!has || since != changes) return
        val s = shift()
        // A sync must not overwrite a start or stop that is in progress.
        if (s is ShiftState.Acquiring || s is ShiftState.Stopping) return
        if (sh != null) {
            if (s is ShiftState.On && s.id == sh.id) {
                // نفس الوردية: نلحق رقم التسلسل فقط ولا نصفّر العدّاد المحلّي.
                if (sh.lastSeq != null) seq = PointQueue.nextSeq(sh.lastSeq, seq)
                return
            }
            adopt(sh)
        } else if (s is ShiftState.On) {
            endLocal()
        }
    }

    suspend fun stopShift(): Pair<Boolean, String?> {
        val on = shift() as? ShiftState.On ?: return true to null
        // Stopping keeps the shift id, so flush can still drain queued points before the stop
        // call.
        store.set { it.copy(shift = ShiftState.Stopping(on.id, on.startedAt)) }
        return try {
            flush()                           // نفرغ المتأجّل أولاً ثم الإغلاق
            withContext(Dispatchers.IO) { api.post("/captain/shift/stop") }
            changes++
            endLocal()
            emit.invoke("shift-changed")
            emit.invoke("poll-now")
            true to null
        } catch (e: Exception) {
            // نرجع لحالة On لأن الإغلاق فشل.
            store.set { it.copy(shift = on) }
            val msg = (e as? ApiError)?.text ?: "ما زبط سكّر الوردية — جرّب تاني"
            false to msg
        }
    }

    /** ينهي الوردية محليًا بلا اتصال بالخادم. */
    fun endLocal() {
        stopWatch()
        beatJob?.cancel(); beatJob = null
        lostJob?.cancel(); lostJob = null
        // Releases a startShift that is still waiting. It then sees Off and returns.
        if (acquire != null) finishAcquire(null)
        seq = null; seqShift = null; lastSent = null
        store.set { it.copy(shift = ShiftState.Off()) }
    }

    /** يغلق الوردية عند تسجيل الخروج قدر الإمكان. */
    suspend fun closeForLogout() {
        if (shift() is ShiftState.On) {
            // The stop call is best effort with a 5 s timeout. Local state is cleared whether or
            // not it succeeds.
            try { withContext(Dispatchers.IO) { api.post("/captain/shift/stop", JSONObject(), 5_000) } } catch (_: Throwable) { }
        }
        endLocal()
        // لا يبقى الطابور للحساب التالي.
        try { queue.clearExcept(null) } catch (_: Throwable) { }
    }

    fun onForeground() {
        if (shift() is ShiftState.On) {
            if (!locator.hasPermission()) onDenied()
            scope.launch { flush() }                   // نفرغ المتأجّل عودةً للمقدّمة
        }
    }

    fun debug() = Triple(seq, watching, draining)

    companion object {
        const val ACQUIRE_MS = 30_000L
        const val ACQUIRE_MAX_ACC = 150
        const val BEAT_MAX_AGE_MS = 2 * 60_000L
        const val LOST_AFTER_MS = 45_000L
        const val MIN_MOVE_KM = 0.03
    }
}
