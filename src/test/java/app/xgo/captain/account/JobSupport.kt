package app.xgo.captain.account

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.xgo.captain.AppTest
import app.xgo.captain.Ui
import app.xgo.captain.core.Core
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Shared steps of the job tests.

val AppTest.token: String get() = app.getSharedPreferences("xgo", 0).getString(Core.TOKEN_KEY, null)!!

/** The captain's own call to the server, outside the app (another device, the office). */
fun AppTest.call(path: String, body: JSONObject = JSONObject()) = post(path, body, token)

/** A shift opened for the signed-in captain at the seeded pickup point; the app adopts it from the feed. */
fun AppTest.openShift() = call("/captain/shift/start", JSONObject().put("lat", 33.5138).put("lng", 36.2765))

/** An offer accepted on the server: the captain's active ride. */
fun AppTest.activeRide(): Long {
    openShift()
    val id = server.requestRide()
    call("/captain/ride/$id/accept", JSONObject().put("slide_ms", 700))
    return id
}

fun AppTest.route() = core.store.get().route

fun AppTest.back() { activity.get().onBackPressedDispatcher.onBackPressed(); ui.idle() }

/** Opens the drawer: the top bar's ☰, or the home header's menu button (its first clickable). */
fun AppTest.menu() {
    if (ui.has("☰")) ui.click("☰") else ui.tap(ui.clickables().first())
    ui.waitText("اطلع من الحساب")
}

/** Runs the main looper's clock forward by [ms]. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun SemanticsNode.ownText() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

fun Ui.clickables() = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

fun Ui.tap(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); idle() }

fun Ui.hasExact(t: String) = nodes().any { it.ownText() == t }

/** This view and every view under it, parents first. */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The activity's window as drawn. */
fun AppTest.screen(): Bitmap = activity.get().window.decorView.let { v ->
    Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}

/** Answers the app's pending permission request as the system dialog does, granting [granted]; returns the names asked. */
fun AppTest.answerPermission(vararg granted: String): Array<String> {
    val sa = shadowOf(activity.get())
    val req = sa.nextStartedActivityForResult.intent
    val names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(app as Application).grantPermissions(*granted)
    sa.receiveResult(req, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            IntArray(names.size) { if (names[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    ui.idle()
    return names
}
