package app.xgo.captain.push

import app.xgo.captain.core.Core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data

        // When a "message" field is present, the "body" field may carry a JSON object with the id.
        val nested = d["message"]?.let { runCatching { JSONObject(d["body"] ?: "{}") }.getOrNull() }
        // If there is no message, body or notification body, nothing is shown and no id is
        // recorded.
        val body = d["message"] ?: d["body"] ?: m.notification?.body ?: return
        val title = d["title"]?.takeIf { it.isNotBlank() }
            ?: m.notification?.title ?: "يلا خدني XGo كابتن"
        // A missing or non-numeric id becomes 0, which skips de-duplication.
        val id = d["id"]?.toLongOrNull() ?: nested?.optLong("id") ?: 0L

        // De-dupe by notification id: only the highest id shown is remembered, so anything at or
        // below it is skipped.
        val prefs = getSharedPreferences("xgo", MODE_PRIVATE)
        if (id > 0) {
            val lastShown = prefs.getString(Push.SHOWN_KEY, null)?.toLongOrNull() ?: 0L
            if (id <= lastShown) return
            // The id is recorded before either branch below, so a poll-only delivery still counts
            // as shown.
            prefs.edit().putString(Push.SHOWN_KEY, id.toString()).apply()
        }

        val core = Core.peek()
        if (core != null && core.visible) {
            // App is on screen: let the poll surface it instead of a system notification.
            core.safety.poll(visible = true)
        } else {
            // App not visible: show the system notification, keyed by the id when there is one.
            Push.show(this, title, body, (id.takeIf { it > 0 } ?: System.currentTimeMillis()).let { (it % 100000).toInt() + 100 })
            core?.safety?.poll(visible = false)
        }
    }

    override fun onNewToken(token: String) {
        Core.peek()?.let { c ->
            val d = c.store.get().driver ?: return
            Push.send(c.prefs, c.api, c.scope, d.id, token, force = true) // refresh the server copy
        }
    }
}
