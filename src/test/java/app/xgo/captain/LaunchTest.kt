package app.xgo.captain

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test fun startsToLoginPhoneStep() {
        System.setProperty("xgo.server", "http://127.0.0.1:9")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is XgoApp)
        val ui = Ui(activity)
        ui.waitText("تحقق عبر واتساب")
        assertTrue(ui.has("رقم موبايلك المسجّل عند الإدارة"))
    }
}
