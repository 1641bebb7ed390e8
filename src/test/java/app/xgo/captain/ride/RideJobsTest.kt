/*
 * Runs the ride flows end to end under Robolectric, each starting from the app's launch. Location
 * comes from the shadow LocationManager, which reports the coordinates held in here, and controls
 * are found and tapped through the Compose semantics tree. offered grants location, opens a shift
 * and waits for a requested ride to reach the store's feed. accept or the slide gesture then opens
 * the ride screen. Most assertions read the test server's ride status, the last body posted to a
 * ride path and intents recorded by the shadow activity.
 */
package app.xgo.captain.ride

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.xgo.captain.AppTest
import app.xgo.captain.account.ownText
import app.xgo.captain.account.tree
import app.xgo.captain.core.Core
import app.xgo.captain.frame.Route
import app.xgo.captain.map.RideMapData
import app.xgo.captain.ui.Sheets
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The ride jobs J23–J30, each from the app's start: J23–J29 on shift after an offer was accepted, J30 over a history the stand-in holds. */
class RideJobsTest : AppTest() {
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val near = 33.5120 to 36.2740   // ~300 m from the stand-in's default pickup
    /**
     * Every fix reports here, so a test moves the driver by reassigning it and sending another
     * fix.
     */
    private var here = near

    /**
     * Each fix carries the current wall-clock and elapsed-realtime times with 8 m accuracy, so the
     * app treats it as fresh.
     */
    private fun fix() = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = here.first; longitude = here.second; accuracy = 8f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /**
     * A node counts only if it has an OnClick action and is not marked Disabled.
     */
    private fun clickable(n: SemanticsNode) =
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null
    /**
     * Runs the OnClick action directly instead of sending a touch, then idles so the UI recomposes
     * before the next lookup.
     */
    private fun press(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); ui.idle() }

    /** Waits for the control whose text is exactly [t] and taps it (the last one, e.g. a sheet's, when [last]). */
    private fun tap(t: String, last: Boolean = false) {
        // Text usually sits in a child of the clickable element, so each match climbs its parents
        // to the first clickable one, and matches without one drop out.
        fun hits() = ui.nodes().filter { it.ownText() == t }.mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull(::clickable) }
        ui.waitFor("\"$t\" to tap") { hits().isNotEmpty() }
        // hits is computed again after the wait because the tree may have changed while waiting.
        press(if (last) hits().last() else hits().first())
    }

    /** Waits for the sheet titled [title] and taps its [button]. */
    private fun sheet(title: String, button: String) { ui.waitText(title); tap(button, last = true) }

    /** The clickable nodes that follow the text [t] in its row or box. */
    private fun after(t: String): List<SemanticsNode> {
        // The last node with that text is taken, so a later copy, such as one in a sheet, wins.
        val title = ui.nodes().last { it.ownText() == t }
        val sib = title.parent!!.children
        // Keeps the title and the siblings after it, then only the clickable ones. In j25, index 3
        // of the rating row is the fourth star, and the server receives stars = 4.
        return sib.drop(sib.indexOfFirst { it.id == title.id }).filter(::clickable)
    }

    /**
     * Drains the shadow activity's queue of started intents, so a call before a tap clears older
     * intents and a call after it returns only what the tap started.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(activity.get()).nextStartedActivity }.toList()

    /** The map on screen (the ride's, when it shows). */
    private fun map(): MapLibreMap? {
        var m: MapLibreMap? = null
        // The getMapAsync callback runs on the main looper, so m is set only after the idle, and
        // the result is null when there is no MapView.
        activity.get().window.decorView.tree().filterIsInstance<MapView>().lastOrNull()?.getMapAsync { m = it }
        ui.idle()
        return m
    }

    /** The GeoJSON of the ride map's approach line. */
    private fun approachLine(): String? = map()?.style?.getSourceAs<GeoJsonSource>("approach")?.geoJson

    /** Logged in, location granted, on shift, and a customer's request offered; returns its id. */
    private fun offered(price: Long = 15_000): Long {
        // Grants location, enables GPS and stores bubble-asked so that prompt counts as already
        // asked.
        shadowOf(app as Application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.getSharedPreferences("xgo", 0).edit().putString("bubble-asked", "1").commit()
        home(); fix()
        tap("ابدأ")
        // A fix is sent on every poll so the app has a current position while the shift opens on
        // the server.
        ui.waitFor("the shift") { fix(); server.shiftOpen() }
        return offer(price)
    }

    private fun offer(price: Long = 15_000): Long {
        val id = server.requestRide(price = price)
        // The id is returned only once the store's feed holds that offer.
        ui.waitFor("offer $id") { core.store.get().feed.offers.any { it.id == id } }
        return id
    }

    /** Accepts as the bubble does, then waits for the ride screen. */
    private fun accept(id: Long) {
        // Accepts with the configured slide duration as the gesture time, without dragging
        // anything.
        core.home.acceptOffer(id, core.store.get().config.slideMs.toLong())
        ui.waitText("رايح للزبون")
    }

    private fun onRide(): Long = offered().also(::accept)

    /** Holds and slides the knob of the slide-to-accept track labelled [label] to its end. */
    private fun slide(label: String) {
        val view = activity.get().window.decorView
        // Density turns dp into pixels: the drag starts 40 dp from the left and travels to 60 dp
        // short of the right edge.
        val d = view.resources.displayMetrics.density
        ui.waitText(label)
        val y = ui.nodes().first { it.ownText() == label }.boundsInWindow.center.y
        var x = 40 * d
        val t0 = SystemClock.uptimeMillis()
        // Every event shares the down time t0, and each is recycled after it is dispatched.
        fun send(a: Int) { MotionEvent.obtain(t0, SystemClock.uptimeMillis(), a, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle(); ui.idle() }
        send(MotionEvent.ACTION_DOWN)
        // the app times the hold by the wall clock
        repeat(10) { Thread.sleep(70); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70)); x += (view.width - 60 * d) / 10; send(MotionEvent.ACTION_MOVE) }
        send(MotionEvent.ACTION_UP)
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun j23_rideOpensWithApproachOnItsMap() {
        val id = offered()
        core.go(Route.RIDE, id)   // the offer on the ride screen, as the bubble's open does
        tap("رفض")
        ui.waitFor("the decline sheet") { Sheets.shared.current?.id == "decline-sheet" }
        tap("لا، رجوع")
        slide("اسحب لتقبل المشوار")
        ui.waitText("رايح للزبون")
        assertEquals("ASSIGNED", server.rideStatus(id))
        assertTrue(core.store.get().v2Server)
        // The ride's approach route must reach the map's approach source as GeoJSON LineString
        // data.
        ui.waitFor("the approach on the map") { approachLine()?.contains("LineString") == true }
        // Ride data that lands while the night style loads waits for it.
        val rideMap = map()!!
        core.home.setTheme(true)
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        // Runs main-looper tasks one at a time until the ride map's style JSON contains dark,
        // failing after 20 s of wall time. When the looper is idle the thread sleeps so the style
        // can keep loading.
        while (rideMap.style?.json?.contains("\"dark\"") != true) {
            assertTrue(System.currentTimeMillis() < end)
            if (main.isIdle) Thread.sleep(10) else main.runOneTask()
        }
        // Pushes ride data whose only route is two points, so the check below sees the approach
        // rebuilt on the night style.
        core.rideMap.update(RideMapData(null, null, null, listOf(LatLng(33.51, 36.27), LatLng(33.5138, 36.2765)), null))
        ui.waitFor("the approach on the night map") { approachLine()?.contains("LineString") == true }
        tap("المشوار")   // the title goes home, where the feed's active ride leads back
        tap("عندك مشوار شغّال — افتحه")
        ui.waitText("رايح للزبون")
        tap("☰"); tap("المحفظة")
        ui.waitFor("wallet") { core.store.get().route == Route.WALLET }
        tap("☰"); tap("مشواري الحالي")
        ui.waitText("رايح للزبون")
    }

    @Test fun j24_stepsWithRejectionRetryAndNoGpsCap() {
        here = 33.5000 to 36.2600   // ~2 km away: arrived is refused
        val id = onRide()
        tap("وصلت")
        ui.waitText("ما زبط")
        assertEquals("ASSIGNED", server.rideStatus(id))
        here = near
        // Keeps sending the near fix, polling every 1.1 s, until the store's position has taken
        // it.
        ui.waitFor("the near fix", stepMs = 1100) { fix(); core.store.get().pos?.lat == near.first }
        tap("جرّب بنفس الطلب")
        ui.waitFor("arrived") { server.rideStatus(id) == "ARRIVED" }
        // The accepted arrival carried the driver's location.
        assertTrue(server.lastBody("/captain/ride/$id/arrived")!!.has("lat"))
        tap("بلّشت المشوار")
        ui.waitFor("in ride") { server.rideStatus(id) == "IN_RIDE" }
        assertTrue(server.lastBody("/captain/ride/$id/start")!!.has("lat"))
        // the app comes back without location access and without a fix: the banner, and done is refused (needs_gps)
        shadowOf(app as Application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        restart()
        tap("هيك بتفعّله")
        ui.waitFor("the GPS help") { Sheets.shared.current?.id == "gps-help" }
        tap("تمام", last = true)
        tap("خلص المشوار"); sheet("خلص المشوار؟", "خلص المشوار")
        ui.waitText("ما زبط")
        tap("تمام", last = true)
        // A cap of 0 makes the server refuse the no-location close as over the daily limit.
        server.noGpsDailyCap = 0
        tap("تم بدون موقع…")
        ui.waitText("استعملها بس إذا وصلت فعلاً")
        tap("سكّر المشوار بدون موقع")
        // After the refusal capReached is true, the request still carried no_gps, and the ride
        // stays IN_RIDE.
        ui.waitFor("the daily cap") { core.ride.capReached() }
        assertTrue(server.lastBody("/captain/ride/$id/done")!!.getBoolean("no_gps"))
        assertEquals("IN_RIDE", server.rideStatus(id))
        // Once the cap is reached, the no-location option is no longer offered.
        ui.waitFor("no more no-GPS offer") { !ui.has("تم بدون موقع…") }
    }

    @Test fun j25_receiptThenCustomerRatedOnce() {
        val id = onRide()
        tap("وصلت")
        ui.waitFor("arrived") { server.rideStatus(id) == "ARRIVED" }
        tap("خلص المشوار"); sheet("خلص المشوار؟", "خلص المشوار")
        ui.waitText("صافي إلك")
        assertEquals("DONE", server.rideStatus(id))
        assertTrue(server.lastBody("/captain/ride/$id/done")!!.has("lat"))
        val prefs = app.getSharedPreferences("xgo", 0)
        // The receipt is stored under its ride id, and its commission is 1,500 on the default
        // price of 15,000.
        assertEquals(1500.0, JSONObject(prefs.getString("captain2:receipt:$id", null)!!).getDouble("commission"), 0.0)
        ui.waitText("قيّم الزبون")
        press(after("قيّم الزبون")[3])
        ui.waitText("منيح")
        // The note is longer than 200 characters, so the server must receive only its first 200.
        val note = "زبون محترم" + "!".repeat(200)
        ui.type(note)
        tap("رجّعني للطلبات", last = true)
        ui.waitFor("the rating") { server.lastBody("/captain/ride/$id/rate-customer") != null }
        val b = server.lastBody("/captain/ride/$id/rate-customer")!!
        assertEquals(4, b.getInt("stars")); assertEquals(note.take(200), b.getString("note"))
        // Sending the rating clears the stored receipt and the ride's rating state.
        assertNull(prefs.getString("captain2:receipt:$id", null))
        assertNull(core.ride.rating(id))
    }

    @Test fun j26_cancelThenCancelledByCustomer() {
        val id = onRide()
        tap("إلغاء الطلب"); sheet("تلغي الطلب؟", "إي، ألغيه")
        ui.waitFor("offers") { core.store.get().route == Route.OFFERS }
        // The captain's cancel sends the request back to dispatching instead of ending it.
        assertEquals("DISPATCHING", server.rideStatus(id))
        val id2 = offer(20_000)
        accept(id2)
        server.cancelByCustomer(id2, "الزبون غيّر رأيه")
        // Waits up to 30 s for the customer's cancel to show with its reason.
        ui.waitText("السبب: الزبون غيّر رأيه", 30_000)
        sheet("الزبون ألغى المشوار", "رجّعني للطلبات")
        ui.waitFor("offers") { core.store.get().route == Route.OFFERS }
    }

    @Test fun j27_sosFromRideScreenAndTopBar() {
        val id = onRide()
        server.sosCall = "114"
        tap("طوارئ")
        tap("ابعت تنبيه للإدارة")
        ui.waitText("وصل التنبيه ✓")
        assertTrue(server.lastBody("/captain/ride/$id/sos")!!.has("lat"))
        // Clears any intents started earlier, so the dial checks below see only their own tap.
        started()
        // The number is wrapped in Unicode left-to-right isolate marks, so the label's text must
        // match them exactly.
        tap("اتصل بالطوارئ \u2066114\u2069")
        assertEquals("tel:114", started().single().dataString)
        tap("سكّر")
        tap("SOS")
        tap("ابعت تنبيه للإدارة")
        ui.waitText("وصل التنبيه ✓")
        tap("اتصل بالطوارئ \u2066114\u2069")
        // The top bar's SOS path ends in the same dial intent as the ride screen's.
        assertEquals(Intent.ACTION_DIAL to "tel:114", started().single().let { it.action to it.dataString })
    }

    @Test fun j28_navigationWithVoiceAndGoogleMaps() {
        onRide()
        tap("الملاحة")
        ui.waitText("Google")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow TextToSpeech does not initialise by itself, so the test reports success to
        // its listener.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Sends a fix about every 1.1 s until the next instruction appears, by which time it must
        // also have been spoken.
        ui.waitFor("the next step", stepMs = 1100) { fix(); ui.has("لف يسار") }
        assertTrue(tts.spokenTextList.toString(), tts.spokenTextList.any { "لف يسار" in it })
        assertTrue(ui.has(core.ride.distText().first))
        tap("🔊")
        ui.waitText("🔇")
        // Muting stops the speech engine.
        assertTrue(tts.isStopped)
        started()
        tap("Google")
        val d = core.ride.data!!
        val i = started().single()
        // The intent opens the Maps app with the URL from navUrl for ASSIGNED, going through the
        // pickup to the destination.
        assertEquals(RideLogic.navUrl("ASSIGNED", d.pickup, d.dest), i.dataString)
        assertEquals(Intent.ACTION_VIEW to "com.google.android.apps.maps", i.action to i.`package`)
    }

    @Test fun j29_callTheCustomer() {
        onRide()
        started()
        tap("اتصل بالزبون")
        // Calling the customer starts a dial intent for the customer's number.
        assertEquals(Intent.ACTION_DIAL to "tel:+963933111222", started().single().let { it.action to it.dataString })
    }

    @Test fun j30_rideHistoryByWeekWithMore() {
        signIn()
        // The history is built straight through the API with the stored token, without the UI.
        val token = app.getSharedPreferences("xgo", 0).getString(Core.TOKEN_KEY, null)
        val at = JSONObject().put("lat", 33.5138).put("lng", 36.2765)
        post("/captain/shift/start", at, token)
        fun ride(price: Long, done: Boolean) {
            val id = server.requestRide(price = price)
            post("/captain/ride/$id/accept", JSONObject().put("slide_ms", 600), token)
            // A finished ride goes through arrived, start and done at the same point, and an
            // unfinished one is cancelled by the customer.
            if (done) listOf("arrived", "start", "done").forEach { post("/captain/ride/$id/$it", at, token) }
            else server.cancelByCustomer(id)
        }
        ride(20_000, true)
        // Moves the server clock forward 7 days of 86,400,000 ms, so the first ride falls into the
        // previous week.
        server.advance(7 * 86_400_000L)
        ride(15_000, true); ride(9_000, false)
        post("/captain/shift/stop", JSONObject(), token)
        launch("أنت خارج الدوام")
        press(after("أنت خارج الدوام").first())   // the calendar in the home header
        // The current week holds one finished ride of 15,000 and one cancelled ride, which shows
        // only as a cancelled row.
        ui.waitText("1 رحلة · 15,000 ل.س")
        assertTrue(ui.has("ملغى"))
        tap("رحلات أقدم")
        ui.waitText("1 رحلة · 20,000 ل.س")
        // The previous week is the last page, so there is no link to older rides.
        assertFalse(ui.has("رحلات أقدم"))
    }
}
