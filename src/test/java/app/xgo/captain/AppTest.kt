package app.xgo.captain

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import app.xgo.captain.core.Core
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import xgo.standin.StandIn

/** A fresh stand-in server per test, the app pointed at it, and the app's process state reset after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandIn
    lateinit var ui: Ui
    lateinit var activity: ActivityController<MainActivity>
    val app: Context get() = org.robolectric.RuntimeEnvironment.getApplication()
    val core: Core get() = Core.peek()!!

    @Before fun startServer() {
        server = StandIn().start()
        System.setProperty("xgo.server", server.url)
    }

    @After fun stopAll() {
        resetApp()
        server.stop()
    }

    /**
     * Closes the activity and drops what a new process starts without: the Core singleton, the
     * open sheet and the shown toast. The main looper is run dry after, so Compose's process-wide
     * dispatcher is not left waiting on a message that the next test's looper reset would drop.
     */
    private fun resetApp() {
        if (::activity.isInitialized && !activity.get().isDestroyed) activity.pause().stop().destroy()
        Core.peek()?.scope?.cancel()
        Core::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Sheets.shared.close(null)
        Toasts.shared.hide(Toasts.shared.seq)
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Closes the app and starts it again as a new process would, keeping its stored prefs. */
    fun restart(text: String? = null): Ui {
        resetApp()
        return launch(text)
    }

    /** Starts the app as the launcher does and waits for [text] when given. */
    fun launch(text: String? = null): Ui {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = Ui(activity.get())
        text?.let { ui.waitText(it) }
        return ui
    }

    /** Signs the seeded captain in through the server's code login and stores the token as the app does. */
    fun signIn(phone: String = StandIn.CAPTAIN) {
        val ch = post("/captain/otp/request", JSONObject().put("phone", phone).put("delivery", "outbound")).getString("challenge_id")
        val token = post("/captain/otp/verify", JSONObject().put("phone", phone).put("challenge_id", ch).put("code", server.lastCode(phone)))
            .getString("token")
        app.getSharedPreferences("xgo", Context.MODE_PRIVATE).edit().putString(Core.TOKEN_KEY, token).commit()
    }

    /** Signed in, started, on the home screen. */
    fun home(): Ui { signIn(); return launch("أنت خارج الدوام") }

    fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("content-type", "application/json")
        token?.let { c.setRequestProperty("authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }
}
