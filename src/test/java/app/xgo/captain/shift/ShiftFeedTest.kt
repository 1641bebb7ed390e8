/*
 * Drives the shift engine, the offer feed, the queued-point store and the offer alerts directly
 * against a local server, with the main looper idled by hand. Each test signs in, builds an Api
 * that reads the stored token, and wires its own Store, Main scope and a scripted Locator whose
 * position callback the test fires through fix(). The feed is given a clock that counts its reads,
 * and the tests use that count as the number of polls. Robolectric's idleFor moves the looper time
 * that paces polls, timeouts and the track period, while until() waits in real time for answers
 * coming back from I/O threads.
 */
package app.xgo.captain.shift

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import app.xgo.captain.AppTest
import app.xgo.captain.account.idleFor
import app.xgo.captain.core.Alerts
import app.xgo.captain.core.Core
import app.xgo.captain.core.Feed
import app.xgo.captain.core.FeedPhase
import app.xgo.captain.core.Parse
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.Store
import app.xgo.captain.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** Feed pace and ETag, the shift engine, the stored point queue and the new-offer alert, against the stand-in server. */
class ShiftFeedTest : AppTest() {
    /**
     * The same preferences file the app keeps its token and queued points in.
     */
    private val prefs get() = app.getSharedPreferences("xgo", Context.MODE_PRIVATE)
    /**
     * Work launched here runs only when the test idles the main looper; the scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val store = Store()
    private var perm = true
    private var onFix: (Fix) -> Unit = {}
    /**
     * When set, the locator hands this fix over as soon as the engine starts it.
     */
    private var fixOnStart: Fix? = null
    private val locator = object : Locator {
        override fun hasPermission() = perm
        // Keeps the engine's callback so that fix() can deliver positions later.
        override fun start(onFix: (Fix) -> Unit, onDenied: () -> Unit) { this@ShiftFeedTest.onFix = onFix; fixOnStart?.let(onFix) }
        override fun stop() {}
    }
    private lateinit var api: Api
    /**
     * Read afresh on each call, so the Api built in start() sends the token that signIn stored.
     */
    private val token get() = prefs.getString(Core.TOKEN_KEY, null)

    @After fun cancelScope() = scope.cancel()

    private fun start() { signIn(); api = Api({ token }, {}, server.url) }

    /** Runs the main looper while the I/O threads talk to the server, until [cond]. */
    private fun until(cond: () -> Boolean) {
        // A wall-clock deadline, because the server answers on threads whose time idleFor does not
        // move.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling before the check runs whatever the I/O threads have posted back.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Only latitude and accuracy vary; accuracy is in metres.
     */
    private fun fix(acc: Double, lat: Double = 33.5138) = onFix(Fix(lat, 36.2765, acc, null, null))

    @Test fun feedKeepsItsPaceAndRevalidatesWithEtag() {
        start()
        // Opens the shift on the server beforehand, so the feed's first answer carries it and the
        // store turns On.
        post("/captain/shift/start", JSONObject().put("lat", 33.5).put("lng", 36.3), token)
        val first = server.requestRide()
        var polls = 0L
        var visible = true
        var fast = false
        val fresh = mutableListOf<Long>()
        val engine = ShiftEngine(store, api, MemoryPointStore(), scope, locator)
        // The clock lambda counts polls, and fresh collects the ids the feed reports as new
        // offers.
        val feed = Feed(store, api, scope, engine, { visible }, { true }, { fast }, { fresh += it }, clock = { ++polls })
        val offers = { store.get().feed.offers.map { it.id } }
        feed.start()
        until { polls == 1L }
        assertEquals(listOf(first), offers())
        // The first load reports nothing as new, although one offer arrived.
        assertTrue(fresh.isEmpty() && store.get().shift is ShiftState.On)
        // Unchanged content answers 304: the offers on hand stay as they are.
        store.set { it.copy(feed = it.feed.copy(offers = emptyList())) }
        // The next poll falls between 4.9 and 5.1 s of looper time; the real 300 ms sleep does not
        // trigger it.
        idleFor(4_900); Thread.sleep(300); idleFor(0)
        assertEquals(1L, polls)
        idleFor(200); until { polls == 2L }
        // The list emptied by hand stays empty after the second poll.
        assertEquals(emptyList<Long>(), offers())
        assertEquals(FeedPhase.EMPTY, store.get().feed.phase)
        val second = server.requestRide()
        // Only second is reported as new, even though the store's list was emptied, so the feed
        // keeps its own record of ids it has seen.
        feed.pollNow(); until { polls == 3L }
        assertEquals(listOf(first, second), offers())
        assertEquals(listOf(second), fresh)
        // Hidden: every 30 s, unless asked to keep the pace.
        visible = false; feed.onVisibility(false)
        // 29 s of hidden looper time brings no poll.
        idleFor(29_000); Thread.sleep(300); idleFor(0)
        assertEquals(3L, polls)
        // With fast set, the fourth poll arrives about 30 s after the third, and the fifth 5 s
        // after that, at the visible pace.
        fast = true
        idleFor(1_100); until { polls == 4L }
        idleFor(5_100); until { polls == 5L }
        // Stopping forgets the tag, so a restart fetches in full.
        feed.stop()
        store.set { it.copy(feed = it.feed.copy(offers = emptyList())) }
        // Without a tag the server answers in full, which brings both offers back.
        feed.start(); until { polls == 6L }
        assertEquals(listOf(first, second), offers())
    }

    @Test fun shiftStartNeedsPermissionAndAnAccurateFix() {
        start()
        perm = false
        // A refused permission request ends the start Off with denied set.
        val engine = ShiftEngine(store, api, MemoryPointStore(), scope, locator, requestPermission = { false })
        scope.launch { engine.startShift() }
        until { (store.get().shift as? ShiftState.Off)?.denied == true }
        perm = true
        scope.launch { engine.startShift() }
        until { store.get().shift is ShiftState.Acquiring }
        // A first fix without a usable accuracy gives way to the next one.
        fix(Double.NaN)
        fix(400.0)
        // 30 s with 400 m as the best accuracy ends the attempt; the error text quotes that best
        // value, and no shift opens on the server.
        idleFor(30_000)
        until { store.get().shift is ShiftState.Off }
        assertEquals("ما قدرنا نلقط موقع دقيق (أحسن دقة 400 م) — طلّع لمكان مكشوف وجرّب تاني", (store.get().shift as ShiftState.Off).error)
        assertFalse(server.shiftOpen())
        scope.launch { engine.startShift() }
        until { store.get().shift is ShiftState.Acquiring }
        // The 200 m fix does not open the shift; the 20 m one does, and its accuracy is what gets
        // posted.
        fix(200.0); fix(20.0)
        until { store.get().shift is ShiftState.On }
        assertTrue(server.shiftOpen())
        assertEquals(20.0, server.lastBody("/captain/shift/start")!!.getDouble("accuracy"), 0.0)
    }

    @Test fun aFeedAnswerAskedForBeforeAStartDoesNotEndTheNewShift() {
        start()
        fixOnStart = Fix(33.5138, 36.2765, 20.0, null, null)
        val engine = ShiftEngine(store, api, MemoryPointStore(), scope, locator)
        val main = shadowOf(Looper.getMainLooper())
        // The feed's first poll goes out before any shift exists.
        Feed(store, api, scope, engine, { true }).start()
        main.idle()
        // The feed's answer, "shift": null, waits on the main thread while the shift opens.
        val end = System.currentTimeMillis() + 10_000
        while (main.isIdle) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(10) }
        // The shift opens on this thread while the feed's earlier reply is still queued on the
        // main looper.
        runBlocking { engine.startShift() }
        assertTrue(server.shiftOpen())
        // Running that stale reply afterwards leaves the shift On.
        main.idle()
        assertTrue(store.get().shift is ShiftState.On)
    }

    @Test fun adoptedShiftSendsQueuedPointsWithRisingSeqAndStopsOrEnds() {
        start()
        // Opens a shift and keeps its parsed record; a point with seq 41 is then posted straight
        // to the server.
        val sh = Parse.shift(post("/captain/shift/start", JSONObject().put("lat", 33.5).put("lng", 36.3), token).getJSONObject("shift"))!!
        post("/captain/shift/point", JSONObject().put("lat", 33.5).put("lng", 36.3).put("seq", 41), token)
        val queue = PrefsPointStore(prefs)
        // Queues seq 44 for this shift and a point for a different shift id.
        queue.put(QueuedPoint(sh.id, 44, 33.51, 36.3, null, 3.5, 1, beat = true))
        queue.put(QueuedPoint(sh.id + 1, 3, 33.51, 36.3, 5, null, 1))
        // uptimeMillis follows the looper clock, so idleFor moves the engine's track period.
        val engine = ShiftEngine(store, api, queue, scope, locator, clock = SystemClock::uptimeMillis)
        val seq = { server.lastBody("/captain/shift/point")!!.getLong("seq") }
        // Syncing from lastSeq 41 sends the queued 44, and the stored array ends empty, the other
        // shift's point included.
        scope.launch { engine.syncShift(sh.copy(lastSeq = 41)) }
        until { seq() == 44L && prefs.getString(PrefsPointStore.KEY, null) == "[]" }
        // A new fix goes out with the next seq, 45.
        fix(10.0, lat = 33.53)
        until { seq() == 45L }
        // A fix 11 m on within the track period is not sent; the beat sends the position once the period is up.
        fix(10.0, lat = 33.5301)
        Thread.sleep(300); idleFor(0)
        assertEquals(45L, seq())
        // Once 21 s of looper time has passed, the beat sends seq 46 carrying the latitude of the
        // fix that was held back.
        idleFor(21_000)
        until { seq() == 46L }
        assertEquals(33.5301, server.lastBody("/captain/shift/point")!!.getDouble("lat"), 0.0)
        // Closing fails while the server can't be reached: the shift stays on with the reason.
        server.stop()
        var r: Pair<Boolean, String?>? = null
        scope.launch { r = engine.stopShift() }
        until { r != null }
        assertFalse(r!!.first)
        assertTrue(store.get().shift is ShiftState.On)
        server.start()
        r = null
        scope.launch { r = engine.stopShift() }
        until { r != null }
        // With the server back, stopping succeeds and gives no reason.
        assertEquals(true to null, r)
        assertFalse(server.shiftOpen())
        // Syncing with a shift record puts the store On; syncing with null turns it Off.
        scope.launch { engine.syncShift(sh) }
        until { store.get().shift is ShiftState.On }
        scope.launch { engine.syncShift(null) }
        until { store.get().shift is ShiftState.Off }
    }

    @Test fun newOfferAlertsHonourTheVibrateSettingAndCountUnseenWhileHidden() {
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        val alerts = Alerts(app, prefs, store)
        alerts.newOffers(listOf(1L, 2L), visible = false)
        // Two hidden offers vibrate this pattern and both are counted as unseen.
        assertArrayEquals(longArrayOf(0, 180, 90, 180), vib.pattern)
        assertEquals(2, store.get().unseenCount)
        ShadowVibrator.reset()
        // A vibrate setting of "0" turns the vibration off.
        prefs.edit().putString(Alerts.VIB_KEY, "0").commit()
        alerts.newOffers(listOf(3L), visible = true)
        assertFalse(vib.isVibrating)
        // Visible offers leave the unseen count at 2.
        assertEquals(2, store.get().unseenCount)
    }

    @Test fun prefsPointStoreKeepsPointsAcrossRestartsAndSkipsABadTail() {
        val p = QueuedPoint(7, 1, 33.5, 36.3, null, 2.5, 99, beat = true)
        // Two points for shift 7 are stored, then seq 0 is removed; a new store over the same
        // preferences still lists seq 1.
        PrefsPointStore(prefs).apply { put(QueuedPoint(7, 0, 1.0, 2.0, 5, null, 1)); put(p); remove(7, 0) }
        assertEquals(listOf(p), PrefsPointStore(prefs).list(7))
        // Appends an entry that has only a shift id; list skips it and still returns the good
        // point.
        val arr = JSONArray(prefs.getString(PrefsPointStore.KEY, null)).put(JSONObject().put("shiftId", 7))
        prefs.edit().putString(PrefsPointStore.KEY, arr.toString()).commit()
        assertEquals(listOf(p), PrefsPointStore(prefs).list(7))
    }
}
