/*
 * Drives the home-screen jobs through Compose semantics nodes on a phone-sized display. A test
 * server supplies offers, shift state, balances and OTP codes, and Robolectric shadows supply
 * location fixes, permissions, the vibrator and started services. The helpers build on each other:
 * homeQuiet grants notifications before home, onShift adds location, a good fix and the put-off
 * overlay ask, and offer waits for a card, so each test starts from a known screen. Time moves
 * only through idleFor and the waits, so fix spacing, countdowns, holds and GPS loss all follow
 * those calls.
 */
package app.xgo.captain.home

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.xgo.captain.AppTest
import app.xgo.captain.account.answerPermission
import app.xgo.captain.account.idleFor
import app.xgo.captain.account.tree
import app.xgo.captain.core.Core
import app.xgo.captain.shift.ShiftService
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xgo.standin.StandIn

/** The offers, map and shift jobs (J13–J22), driven through the composed home screen of a phone-sized display. */
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest : AppTest() {
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * The app keeps its toggles, theme and queued points in this preferences file; the checks
     * below read captain2:heat, captain2:points and xgo:pins from it.
     */
    private val prefs get() = app.getSharedPreferences("xgo", Context.MODE_PRIVATE)

    /** The device reports a fix (GPS unless told), [gapMs] after the last one. */
    private fun fix(lat: Double, lng: Double, acc: Float, provider: String = LocationManager.GPS_PROVIDER, gapMs: Long = 1000) {
        // Moving the clock first keeps fixes gapMs apart; j21 passes 0 to send one at once.
        idleFor(gapMs)
        shadowOf(lm).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lng; accuracy = acc; time = System.currentTimeMillis()
            // Stamps the fix with the present moment on both the wall clock and the
            // elapsed-realtime clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ui.idle()
    }

    /** Answers the app's location request, as the system dialog does, granting [granted]. */
    private fun answerLocation(vararg granted: String) = assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in answerPermission(*granted))

    /**
     * Matches a whole text entry exactly, not a part of one.
     */
    private fun exact(t: String) = ui.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }

    /** Taps the clickable holder of the text that is exactly [t], once it shows. */
    private fun tap(t: String, i: Int = 0) {
        // Waiting until there are more than i matches keeps the index in range.
        ui.waitFor("\"$t\"") { exact(t).size > i }
        var n = exact(t)[i]
        // The loop climbs to the nearest ancestor that has a click action; if none has one, the
        // root's null parent fails the test through !!.
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!()
        ui.idle()
    }

    /** Home with notifications allowed, so no system dialog is left open. */
    private fun homeQuiet() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        home()
    }

    /** Home, location allowed, shift started with a good fix; the overlay ask is put off. */
    private fun onShift() {
        homeQuiet()
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Accuracy of 12 m is within the 150 m limit that j20 shows, so this fix opens the shift.
        // Tapping "مو هلق" then puts off the overlay ask, and "إيقاف" appears once the shift is
        // on.
        tap("ابدأ")
        fix(33.5138, 36.2765, 12f)
        ui.waitText("مو هلق")
        tap("مو هلق")
        ui.waitText("إيقاف")
    }

    /** An offer from the stand-in's customer, waited for on the pager. */
    private fun offer(): Long = server.requestRide().also { ui.waitText("قبول الرحلة") }

    /** Presses the accept button of the shown card for [ms], as a finger does. */
    private fun hold(ms: Long) {
        val node = exact("قبول الرحلة").first()
        // Raw touches go to the Compose root view found in the decor view tree, aimed at the
        // node's centre in root coordinates.
        val v = activity.get().window.decorView.tree().filterIsInstance<ViewRootForTest>().first().view
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // The down and the up share downTime t, and idleFor between them sets how long the finger
        // stays; j14 depends on that length.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0)); ui.idle()
        idleFor(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0)); ui.idle()
    }

    /** Taps the n-th round map control (filter, heat, radar, theme, follow, locate). */
    private fun control(n: Int) {
        // Map controls are told apart by being clickable and exactly 46 dp wide, which is 92 px at
        // density 2. The index follows their order in the semantics tree.
        val px = Math.round(46 * app.resources.displayMetrics.density)
        ui.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.size.width == px }[n].config[SemanticsActions.OnClick].action!!()
        ui.idle()
    }

    /** The MapLibre map the home screen shows, null while none is shown. */
    private fun map(): MapLibreMap? {
        var m: MapLibreMap? = null
        // getMapAsync delivers the map through a callback that runs during the idle below; if it
        // has not run, the helper returns null.
        activity.get().window.decorView.tree().filterIsInstance<MapView>().firstOrNull()?.getMapAsync { m = it }
        ui.idle()
        return m
    }

    /** The text of the shift service's foreground notification, run with the intent the app last started it with. */
    private fun shiftNotification(): String? {
        // Drains the started-services queue so only the latest start intent is used; with no start
        // at all it returns null.
        var intent = shadowOf(app as Application).nextStartedService ?: return null
        while (true) intent = shadowOf(app as Application).nextStartedService ?: break
        assertEquals(ShiftService::class.java.name, intent.component?.className)
        // Builds, creates and starts the service with that intent, so its foreground notification
        // reflects the app's last request.
        val svc = Robolectric.buildService(ShiftService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(svc).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT)
    }

    /**
     * Logs another phone in through the OTP endpoints with the code the test server recorded, and
     * returns the token for direct posts.
     */
    private fun token(phone: String): String {
        val ch = post("/captain/otp/request", JSONObject().put("phone", phone).put("delivery", "outbound")).getString("challenge_id")
        return post("/captain/otp/verify", JSONObject().put("phone", phone).put("challenge_id", ch).put("code", server.lastCode(phone))).getString("token")
    }

    @Test fun j13SeeOffers() {
        onShift()
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        assertFalse(vib.isVibrating)
        server.requestRide(price = 15_000, notes = "عند باب الصيدلية", discount = 2_000, discountLabel = "كوبون العيد",
            fromText = "ساحة الأمويين", toText = "باب توما")
        ui.waitText("طلب جديد!")
        ui.waitText("قبول الرحلة")
        for (t in listOf("15,000", "كوبون العيد", "خصم 2,000 · الزبون بيدفع 13,000", "ساحة الأمويين", "باب توما",
                "عند باب الصيدلية", "المسافة للزبون", "مسافة الرحلة", "طلب جديد!", "الزبون", "الوجهة")) assertTrue(t, ui.has(t))
        // The countdown shows whole seconds, and right after the card appears it reads between 20
        // and 31.
        val left = ui.texts().lines().mapNotNull { it.toIntOrNull() }.filter { it in 20..31 }
        assertTrue(ui.texts(), left.isNotEmpty())
        // The numbered pin stands on the pickup point, under the customer's label.
        ui.waitFor("the pickup pin") { exact("الزبون").isNotEmpty() }
        val label = exact("الزبون").single().boundsInRoot
        // Looks for a "1" whose centre lies within 1 px of the label's centre and whose top is at
        // or below the label's bottom.
        assertTrue(exact("1").any { Math.abs(it.boundsInRoot.center.x - label.center.x) < 1 && it.boundsInRoot.top >= label.bottom })
        // The new-offer pattern is a wait of 0, then a buzz of 180, a pause of 90 and a buzz of
        // 180 ms.
        assertArrayEquals(longArrayOf(0, 180, 90, 180), vib.pattern)
        assertTrue(ui.texts().lines().contains("طلب جديد"))
    }

    @Test fun j14AcceptByHolding() {
        onShift()
        val lostId = offer()
        // A second captain starts a shift and accepts the offer first, so the hold below loses the
        // race.
        val t2 = token(StandIn.CAPTAIN2)
        post("/captain/shift/start", JSONObject().put("lat", 33.51).put("lng", 36.27), t2)
        post("/captain/ride/$lostId/accept", JSONObject().put("slide_ms", 900), t2)
        hold(700)
        ui.waitText("سبقك كابتن تاني على هالطلب")
        val id = server.requestRide(price = 12_000)
        ui.waitText("12,000")
        // A 300 ms hold is too short for the phone to send any accept.
        hold(300)
        assertNull(server.lastBody("/captain/ride/$id/accept"))
        // The server now asks for a 900 ms hold while the phone still has its older value, so a
        // 700 ms hold gets the hold-longer error and the ride stays DISPATCHING.
        server.config.put("slide_ms", 900)
        hold(700)
        ui.waitText("اسحب لآخر الشريط وخلّي إصبعك لحظة")
        assertEquals("DISPATCHING", server.rideStatus(id))
        // The error leaves the card after 12 s; by then the polls have brought the server's hold time.
        ui.waitFor("error gone", 30_000) { !ui.has("اسحب لآخر الشريط") }
        // Once the polls bring the server's value, a 1000 ms hold is accepted, and the accept body
        // reports slide_ms 1000.
        hold(1000)
        ui.waitText("المشوار")
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals("ASSIGNED", server.rideStatus(id))
        assertEquals(1000, server.lastBody("/captain/ride/$id/accept")!!.getInt("slide_ms"))
    }

    @Test fun j15Decline() {
        onShift()
        val gone = offer()
        // The customer cancels first, so the decline costs nothing and the balance stays at
        // 50,000.
        server.cancelByCustomer(gone)
        tap("رفض")
        ui.waitText("هالطلب راح — ما في خصم")
        tap("تمام، شيله")
        ui.waitFor("card dropped") { !ui.has("قبول الرحلة") }
        assertEquals(50_000, server.balance())
        val id = offer()
        // Declining a live offer costs 500, so 50,000 becomes 49,500 both on screen and on the
        // server.
        tap("رفض")
        ui.waitText("رح ينخصم 500 ل.س من رصيدك")
        tap("مو إلي، ارفضه")
        ui.waitText("رفضت الطلب — انخصم 500 ل.س")
        ui.waitText("49,500 ل.س")
        assertEquals(49_500, server.balance())
        assertFalse(ui.has("قبول الرحلة"))
        assertNotNull(server.lastBody("/captain/ride/$id/decline"))
    }

    @Test fun j16OfferExpires() {
        // Slow polls, so the offer leaves by the phone's own countdown and not by the server's sweep.
        server.config.put("offer_seconds", 10).put("poll_seconds", 60)
        onShift()
        val id = server.requestRide()
        // Stopping and resuming lets the offer show without waiting for the 60 s poll.
        activity.pause().stop().start().resume()
        ui.waitText("قبول الرحلة")
        // With a 10 s offer, the first number seen lies in 2..12, and a later, lower number proves
        // the countdown runs on the phone.
        val shown = ui.texts().lines().mapNotNull { it.toIntOrNull() }.first { it in 2..12 }
        ui.waitFor("countdown ticks") { ui.texts().lines().mapNotNull { it.toIntOrNull() }.any { it in 1 until shown } }
        ui.waitText("خلص الوقت — راح الطلب لغيرك", 20_000)
        // Expiry ends with a pass request to the server.
        ui.waitFor("pass sent") { server.lastBody("/captain/ride/$id/pass") != null }
        assertFalse(ui.has("قبول الرحلة"))
    }

    @Test fun j17MapLayers() {
        server.requestRide()
        onShift()
        offer()
        ui.waitFor("heat") { ui.has("طلب بآخر شهر") }
        // Reads the GeoJSON of the map's heat source, which holds polygons while the layer is on.
        val heat = { map()!!.style!!.getSourceAs<GeoJsonSource>("heat")!!.geoJson!! }
        assertTrue(heat().contains("Polygon"))
        // Control 1 turns the heat off and stores "0" under captain2:heat.
        control(1)
        assertFalse(ui.has("طلب بآخر شهر"))
        assertFalse(heat().contains("Polygon"))
        assertEquals("0", prefs.getString("captain2:heat", null))
        // Control 3 switches the map to the dark style, and control 0 opens the layers sheet.
        control(3)
        ui.waitFor("night map") { map()?.style?.json?.contains("\"dark\"") == true }
        control(0)
        ui.waitText("شو بدك تشوف عالخريطة")
        assertTrue(ui.has("الزبون"))
        tap("الطلبات")
        assertFalse(ui.has("الزبون"))
        // Each click flips one setting, read back below: pins were turned off by the tap above,
        // radar goes to 0, the theme goes from dark to light and heat goes back to 1.
        ui.click("دائرة المدى حواليك")
        ui.click("الخريطة الليلية")
        ui.click("أماكن الطلب (المكعبات)")
        assertEquals(listOf("0", "0", "light", "1"), listOf("xgo:pins", "xgo:radar", "xgo-theme", "captain2:heat").map { prefs.getString(it, null) })
        tap("تمام")
        // Control 4 turns on following, after which a new fix moves the camera target onto it.
        control(4)
        ui.waitText("الخريطة عم تلحقك")
        fix(33.5300, 36.3000, 10f)
        ui.waitFor("camera follows") { map()?.cameraPosition?.target?.latitude == 33.53 }
    }

    @Test fun j18LocateMe() {
        homeQuiet()
        control(5)
        // Only coarse location is granted, yet a 400 m network fix still centres the map and no
        // permission banner appears.
        answerLocation(Manifest.permission.ACCESS_COARSE_LOCATION)
        fix(33.4900, 36.3100, 400f, LocationManager.NETWORK_PROVIDER)
        ui.waitFor("map looks there") { map()?.cameraPosition?.target?.let { it.latitude == 33.49 && it.longitude == 36.31 } == true }
        assertFalse(ui.has("هيك بتفعّله"))
    }

    @Test fun j19BannersAndFixes() {
        homeQuiet()
        tap("ابدأ الوردية")
        answerLocation()
        ui.waitText("إذن الموقع مرفوض — فعّله وارجع بلّش الوردية")
        // The banner's action opens the explanation, whose button starts the app's system settings
        // page.
        tap("هيك بتفعّله")
        ui.waitText("إذن الموقع مرفوض — هيك بتفعّله")
        tap("افتح الإعدادات")
        assertTrue(generateSequence { shadowOf(activity.get()).nextStartedActivity }.any { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        // The stale banner's action, then the empty card's retry, each polls at once (the timer is 5 s away).
        for (n in 0..1) {
            server.stop()
            ui.waitText("عم نجرّب", 20_000)
            server.start()
            // Index n picks the banner's button on the first pass and the card's on the second,
            // when both show the same text.
            tap("جرّب هلق", n)
            // The 2 s limit is shorter than the 5 s timer, so the stale text clearing proves the
            // tap polled.
            ui.waitFor("fresh feed", 2_000) { !ui.has("عم نجرّب") }
        }
        // Once the test server's debt limit is set, the top-up prompt shows and leads to the
        // account screen.
        server.debtLimit = -60_000
        ui.waitText("اشحن رصيدك", 20_000)
        tap("اشحن رصيدك")
        ui.waitText("حسابي")
    }

    @Test fun j20GoOnShift() {
        homeQuiet()
        tap("ابدأ")
        answerLocation(Manifest.permission.ACCESS_FINE_LOCATION)
        // There is no fix yet; a 400 m fix is then refused against the 150 m limit, and the server
        // has no open shift.
        ui.waitText("لسا ما وصلتنا إشارة GPS")
        fix(33.5138, 36.2765, 400f)
        ui.waitText("دقة 400 م — لازم 150 م أو أقل")
        assertFalse(server.shiftOpen())
        // A 9 m fix opens the shift at that fix's latitude, and the service notification repeats
        // the on-screen accuracy text.
        fix(33.5139, 36.2766, 9f)
        ui.waitText("GPS ممتاز، دقة 9 م")
        assertTrue(server.shiftOpen())
        assertEquals(33.5139, server.lastBody("/captain/shift/start")!!.getDouble("lat"), 1e-9)
        assertEquals("GPS ممتاز، دقة 9 م", shiftNotification())
        // A reading of 80 m counts as weak, being above the 50 m line HomeRulesTest sets, and the
        // notification follows.
        fix(33.5139, 36.2766, 80f)
        ui.waitText("GPS ضعيف، دقة 80 م")
        assertEquals("GPS ضعيف، دقة 80 م", shiftNotification())
    }

    @Test fun j21PointsAndGpsHealth() {
        onShift()
        val seqs = mutableListOf<Long>()
        // Each point carries a seq, read from the last /captain/shift/point body.
        val sent = { server.lastBody("/captain/shift/point")?.getLong("seq") }
        fix(33.5150, 36.2765, 10f)
        ui.waitFor("first point") { sent() != null }
        seqs += sent()!!
        // While the server is down the point is queued under captain2:points. Once the server is
        // back, the point is resent with a higher seq and the queue empties to [].
        server.stop()
        fix(33.5170, 36.2765, 10f)
        ui.waitFor("queued") { prefs.getString("captain2:points", "")!!.contains("33.517") }
        server.start()
        ui.waitFor("retried", 20_000) { sent() != seqs.last() && prefs.getString("captain2:points", "") == "[]" }
        seqs += sent()!!
        assertTrue(seqs.toString(), seqs[1] > seqs[0])
        fix(33.5190, 36.2765, 90f)
        ui.waitText("GPS ضعيف، دقة 90 م")
        // Going 46 s without a fix turns weak GPS into lost.
        idleFor(46_000)
        ui.waitText("GPS ضاع — عم ندوّر عليه")
        // Revoking location and cycling the activity shows the permission-locked state.
        shadowOf(app as Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.pause().stop().start().resume()
        ui.waitText("إذن الموقع مقفول")
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The shift is closed on the server directly, and the next fix, sent at once, makes the
        // phone report the closed shift and go off duty.
        post("/captain/shift/stop", JSONObject(), prefs.getString(Core.TOKEN_KEY, null))
        fix(33.5250, 36.2765, 10f, gapMs = 0)
        ui.waitText("الوردية انسكرت بالخادم — بلّشها من جديد لتستقبل طلبات")
        assertTrue(ui.has("أنت خارج الدوام"))
    }

    @Test fun j22GoOffShift() {
        onShift()
        // A running shift has a foreground notification, and stopping the shift stops
        // ShiftService.
        assertTrue(shiftNotification() != null)
        tap("إيقاف")
        ui.waitText("أنت خارج الدوام")
        ui.waitText("سكّرت الوردية — يعطيك العافية")
        assertFalse(server.shiftOpen())
        assertEquals(ShiftService::class.java.name, shadowOf(app as Application).nextStoppedService?.component?.className)
    }
}
