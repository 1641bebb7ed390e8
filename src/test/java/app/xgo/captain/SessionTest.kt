/*
 * Checks the captain app's start, login and logout paths end to end under Robolectric. Each test
 * first sets the StandIn server's state, such as stopped, service off or a newer version, and may
 * sign in through its code login. It then launches MainActivity and waits on screen texts through
 * Ui. Outcomes are read back from the "xgo" prefs, the Core store and the request bodies the
 * server recorded.
 */
package app.xgo.captain

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import app.xgo.captain.core.BootPhase
import app.xgo.captain.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xgo.standin.StandIn

class SessionTest : AppTest() {
    /**
     * Mode 0 is MODE_PRIVATE, the same "xgo" file signIn writes the token into.
     */
    private val prefs get() = app.getSharedPreferences("xgo", 0)

    @Test fun startWithoutTokenShowsPhoneStep() {
        launch("تحقق عبر واتساب")
        assertTrue(activity.get().application is XgoApp)
        assertTrue(ui.has("رقم موبايلك المسجّل عند الإدارة"))
    }

    @Test fun startWithTokenReachesHomeThenOpensFromTheSnapshot() {
        home()
        ui.waitText("50,000 ل.س")
        // With the server down, the restarted app can only show the balance from the snapshot the
        // first run stored, which fromCache and the APP boot phase confirm.
        server.stop()
        restart("50,000 ل.س")
        assertTrue(core.store.get().fromCache)
        assertEquals(BootPhase.APP, core.store.get().boot)
    }

    @Test fun offlineStartCountsDownAndRetries() {
        // The token is stored while the server is still up, so the failed launch comes from the
        // network and not from a missing login.
        signIn()
        server.stop()
        launch("ما في اتصال — عم نعيد المحاولة")
        ui.waitText("رح نجرّب مرة تانية بعد")
        server.start()
        ui.click("جرّب هلق")
        ui.waitText("أنت خارج الدوام")
    }

    @Test fun serviceOffScreen() {
        server.serviceOn = false
        signIn()
        launch("خدمة الكباتن موقوفة هلق — احكي مع الإدارة")
    }

    @Test fun updateBarOpensTheDownload() {
        // The server advertises version 1.40, and no sign-in is needed for the bar; its click
        // starts a view intent whose data begins with the server's URL.
        server.versionCode = 140; server.versionName = "1.40"
        launch("في تحديث جديد (1.40)")
        ui.click("في تحديث جديد")
        val i = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString!!.startsWith(server.url))
    }

    @Test fun expiredSessionReturnsToLogin() {
        home()
        // Logging out outside the app voids the stored token on the server, so the app's next
        // request is refused and the app must drop the token itself.
        post("/captain/auth/logout", org.json.JSONObject(), prefs.getString(Core.TOKEN_KEY, null))
        ui.click("50,000 ل.س")
        ui.waitText("انتهت الجلسة — ادخل من جديد")
        assertNull(prefs.getString(Core.TOKEN_KEY, null))
    }

    @Test fun logoutAfterConfirm() {
        home()
        ui.click("50,000 ل.س")
        ui.waitText("☰")
        ui.click("☰")
        ui.click("اطلع من الحساب")
        ui.waitText("بدك تطلع من الحساب؟")
        ui.click("اطلع")
        ui.waitText("طلعت من الحساب — يعطيك العافية")
        assertNull(prefs.getString(Core.TOKEN_KEY, null))
        // Logout also removes the cached snapshot, so a later start cannot open on the previous
        // captain's data.
        assertNull(prefs.getString("captain2:snap", null))
        assertTrue(server.lastBody("/captain/auth/logout") != null)
    }

    @Test fun networkLostAndBack() {
        home()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // single() fails unless the app registered exactly one network callback; the test then
        // calls it by hand.
        val callback = shadowOf(cm).networkCallbacks.single()
        server.stop()
        callback.onLost(cm.activeNetwork!!)
        ui.waitText("ما في إنترنت — منرجع نجرّب لحالنا")
        server.start()
        callback.onAvailable(cm.activeNetwork!!)
        ui.waitFor("online again") { !ui.has("ما في إنترنت") }
    }

    @Config(sdk = [35])
    @Test fun notificationAskedOnceAfterLoginAndOverlayOnceOnShift() {
        home()
        assertTrue(shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // Location is granted and GPS enabled before the shift starts, and the fix is simulated
        // only once the app has a listener.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ui.click("ابدأ")
        ui.waitFor("location watch") { shadowOf(lm).getLocationUpdateListeners().isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 33.5138; longitude = 36.2765; accuracy = 10f; time = System.currentTimeMillis()
        })
        ui.waitText("خلّي الطلبات تبين فوق التطبيقات")
        ui.click("اسمح")
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity.get()).nextStartedActivity.action)
        // The "bubble-asked" flag marks the overlay prompt as already shown, and the prompt is
        // gone after the choice.
        assertEquals("1", prefs.getString("bubble-asked", null))
        assertTrue(server.shiftOpen(StandIn.CAPTAIN))
        assertFalse(ui.has("خلّي الطلبات تبين فوق التطبيقات"))
    }
}
