/*
 * Drives PushService, built by Robolectric, and the Push helper against the test server. Shown
 * notifications are read from the shadow NotificationManager. tokens waits until the server's set
 * of push tokens equals the given ones. settle idles the UI between short sleeps so background
 * sends have time to land. The tests check that a token is sent once per driver and removed on
 * logout, that a message notifies while the activity is stopped and refreshes the inbox while it
 * is visible, and how tokens and message ids are deduplicated.
 */
package app.xgo.captain.push

import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import app.xgo.captain.AppTest
import app.xgo.captain.MainActivity
import app.xgo.captain.account.call
import app.xgo.captain.account.menu
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushJobsTest : AppTest() {
    private val push by lazy { Robolectric.buildService(PushService::class.java).create().get() }
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun texts() = shown.map { it.extras.getString(Notification.EXTRA_TEXT) }
    private fun message(vararg data: Pair<String, String>) = push.onMessageReceived(RemoteMessage.Builder("x@fcm").setData(mapOf(*data)).build())
    private fun tokens(vararg t: String) = ui.waitFor("push tokens ${t.toList()}") { server.pushTokens() == t.toSet() }
    private fun noteId() = server.captains[0].notes.last().id.toString()

    /** Nothing more reaches the server: the app's I/O threads get the time to send, and didn't. */
    private fun settle() { repeat(10) { Thread.sleep(50); ui.idle() } }

    @Test fun j46TokenSentOncePerDriverAgainWhenNewAndRemovedOnLogout() {
        home()
        push.onNewToken("tok-1")
        tokens("tok-1")
        // The sent mark joins the driver id and the token with a bar, and it is written only after
        // the server has the token.
        ui.waitFor("the sent mark") { core.prefs.getString("push:sent", null) == "1|tok-1" }
        // Removing the token on the server directly lets the next steps show whether the app sends
        // it again.
        call("/captain/push/native/remove", JSONObject().put("token", "tok-1"))
        // What registration does with Firebase's token: the same driver and token aren't sent again.
        Push.send(core.prefs, core.api, core.scope, core.store.get().driver!!.id, "tok-1")
        settle()
        // The driver and token match the mark, so Push.send skips the request and the server's set
        // stays empty.
        tokens()
        // A token arriving through onNewToken is sent even though the mark already matches it.
        push.onNewToken("tok-1")
        tokens("tok-1")
        menu()
        ui.click("حسابي الشخصي")
        ui.click("اطلع من الحساب")
        ui.click("اطلع")
        ui.waitText("تحقق عبر واتساب")
        // Logging out removes the token from the server, so the set ends empty.
        tokens()
    }

    @Test fun j47MessageNotifiesWhenHiddenAndPollsWhenVisible() {
        home()
        ui.waitFor("the first inbox poll", 20_000, 500) { core.prefs.contains("captain2:inbox-seen:1") }
        val polledAt = SystemClock.uptimeMillis()
        activity.pause().stop()
        server.adminNote("من الإدارة", "تعرفة جديدة")
        // The same id arrives twice while the activity is stopped, and shown.single below proves
        // that only one notification is posted.
        repeat(2) { message("id" to noteId(), "title" to "من الإدارة", "body" to "تعرفة جديدة") }
        settle()
        val n = shown.single()
        assertEquals("من الإدارة", n.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        activity.start().resume()
        server.adminNote("من الإدارة", "خصم على العمولة")
        message("id" to noteId(), "body" to "خصم على العمولة")
        ui.waitText("🔔 خصم على العمولة")
        // The new note shows within 15 s of the earlier poll, so the message itself made the
        // visible app fetch it, and no second notification was posted.
        assertTrue("came before the next timed poll", SystemClock.uptimeMillis() - polledAt < 15_000)
        assertEquals(1, shown.size)
    }

    /** The dedup rules: a sent token is keyed by driver and token; a message by its id, the highest shown. */
    @Test fun dedupKeys() {
        home()
        Push.send(core.prefs, core.api, core.scope, 1, "tok-a")
        tokens("tok-a")
        call("/captain/push/native/remove", JSONObject().put("token", "tok-a"))
        // The same token under a different driver id no longer matches the mark, so it is sent
        // again.
        Push.send(core.prefs, core.api, core.scope, 2, "tok-a")
        tokens("tok-a")
        activity.pause().stop()
        message("id" to "5", "body" to "a")
        // Id 3 is below the highest id shown so far (5), so this message is dropped.
        message("id" to "3", "body" to "b")
        message("message" to "c", "body" to """{"id": 7}""")
        // Without an id field the id is read from the JSON in body, so this second message with id
        // 7 is dropped.
        message("message" to "d", "body" to """{"id": 7}""")
        // A message with no id at all is still shown.
        message("body" to "e")
        assertEquals(listOf("a", "c", "e"), texts().sortedBy { it }) // the shade's order follows the ids, which follow the clock
    }
}
