/*
 * Runs the floating-bubble flow end to end under Robolectric. With the shift on, a GPS fix in and
 * the activity stopped, offers from the test server appear as an ImageView bubble added through
 * the window manager, and tapping it opens a card of TextViews. The helpers read every view from
 * the shadow window manager, so each check sees the overlay and not the activity. The steps run as
 * offer, decline, accept, arrive, call and open ride, each relying on the ride status the one
 * before left. The test ends by dragging the bubble onto the dismiss target.
 */
package app.xgo.captain.bubble

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import app.xgo.captain.AppTest
import app.xgo.captain.MainActivity
import app.xgo.captain.account.idleFor
import app.xgo.captain.account.openShift
import app.xgo.captain.account.tree
import app.xgo.captain.core.ShiftState
import app.xgo.captain.frame.Route
import app.xgo.captain.ride.RideLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class BubbleJobsTest : AppTest() {
    private fun views(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * Null when no bubble is attached; the !! in touch then fails the test.
     */
    private fun bubble() = views().filterIsInstance<ImageView>().singleOrNull()
    private fun texts() = views().flatMap { it.tree() }.filterIsInstance<TextView>()
    private fun shows(text: String) = texts().any { it.text.toString().contains(text) }
    /**
     * A down and an up at the same point make a tap; a down, a move and an up make a drag by the
     * move's offset.
     */
    private fun touch(action: Int, x: Float, y: Float) = bubble()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun tap() { touch(MotionEvent.ACTION_DOWN, 0f, 0f); touch(MotionEvent.ACTION_UP, 0f, 0f); ui.idle() }

    /** Taps a card button, after the card's guard against taps that were meant for the bubble. */
    private fun press(label: String) {
        // Moves both the wall clock and the looper clock past 700 ms, the smallest gap at which
        // BubbleMathTest lets tapAllowed pass.
        Thread.sleep(750); idleFor(800)
        texts().first { it.text.toString() == label }.performClick()
        ui.idle()
    }

    @Test fun j48BubbleCardsActAndDragToDismiss() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        home()
        openShift()
        ui.waitFor("the shift", 20_000, 500) { core.store.get().shift is ShiftState.On }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 33.5138; longitude = 36.2765; accuracy = 5f; time = System.currentTimeMillis()
        })
        ui.waitFor("a fix") { core.store.get().pos != null }
        // With the activity stopped, the app is in the background and offers surface as the
        // bubble.
        activity.pause().stop()
        val first = server.requestRide(price = 12_000)
        ui.waitFor("the offer bubble", 20_000, 500) { shows("12,000 ل.س") }
        tap()
        assertTrue(shows("✓ اقبل"))
        // Another offer in its place takes over the open card.
        val next = server.requestRide(price = 13_000)
        // Cancelling the first offer lets the second one take over the card that is already open.
        server.cancelByCustomer(first)
        ui.waitFor("the next offer's card", 20_000, 500) { texts().any { it.text.toString() == "13,000 ل.س" } }
        press("✕ اعتذر")
        ui.waitFor("the decline") { server.lastBody("/captain/ride/$next/decline") != null }
        val second = server.requestRide(price = 15_000)
        ui.waitFor("the second offer", 20_000, 500) { shows("15,000 ل.س") }
        tap()
        press("✓ اقبل")
        ui.waitFor("the accept") { server.rideStatus(second) == "ASSIGNED" }
        ui.waitFor("the ride card", 20_000, 500) { core.ride.data?.id == second && !shows("15,000 ل.س") }
        tap()
        // The label comes from RideLogic, so the test presses whatever text the ASSIGNED stage
        // shows.
        press(RideLogic.primaryAction("ASSIGNED", core.ride.hasStart())!!.second)
        ui.waitFor("arrived") { server.rideStatus(second) == "ARRIVED" }
        // The shadow application records each activity the card starts, read below with
        // nextStartedActivity.
        val started = shadowOf(app as Application)
        tap()
        press("📞 اتصل")
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertTrue(it.dataString!!.endsWith("933111222")) }
        tap()
        press("🧭 المشوار")
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertEquals(Route.RIDE, core.store.get().route)
        // Dragged onto the ✕ at the bottom middle, it goes until the next offer.
        val dm = app.resources.displayMetrics
        val lp = bubble()!!.layoutParams as WindowManager.LayoutParams
        // The bubble is 46 dp square and the ✕ sits 90 dp above the bottom edge. At density 2,
        // half is 46 px, so a bubble at lp.x 20 on a 720 px wide screen moves dx = 360 − 66 = 294.
        val half = (46 * dm.density).toInt() / 2
        val dx = dm.widthPixels / 2f - (lp.x + half)
        val dy = dm.heightPixels - (90 * dm.density).toInt() - (lp.y + half).toFloat()
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, dx, dy)
        assertTrue(shows("×"))
        touch(MotionEvent.ACTION_UP, dx, dy)
        // Lets the removal finish on the idle clock before the views are checked.
        idleFor(3000)
        assertTrue(bubble() == null)
        assertFalse(shows("×") || shows("🧭"))
    }
}
