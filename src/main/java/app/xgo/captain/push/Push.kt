/*
 * Sets up Firebase messaging and the notification channel, shows local notifications, and keeps
 * the backend's copy of this device's token matched to the driver. init must run first, because
 * register does nothing until init sets ready. register passes the fetched token to send, which
 * posts it on the IO dispatcher and records "driverId|token" under SENT_KEY. unregister reads that
 * record back to remove the token.
 */
package app.xgo.captain.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import app.xgo.captain.MainActivity
import app.xgo.captain.R
import app.xgo.captain.net.Api

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

// FCM — wrapped so an init failure degrades to "no push", never a crash.
object Push {
    /**
     * Used both to create the channel and to build each notification.
     */
    const val CHANNEL = "inbox"
    const val SHOWN_KEY = "push:shown-id"

    // Firebase project settings; push stays off when the app id is empty.
    private const val EXPECTED_APP_ID = "YOUR_FIREBASE_APP_ID"
    private const val EXPECTED_API_KEY = "YOUR_FIREBASE_API_KEY"
    private const val EXPECTED_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val EXPECTED_SENDER_ID = "YOUR_FIREBASE_SENDER_ID"

    /**
     * Volatile, so a true written by init on one thread is seen by register on another. Only init
     * sets it.
     */
    @Volatile
    var ready: Boolean = false
        private set

    fun init(ctx: Context) {
        channel(ctx)
        // The channel is created before this check, so local notifications still work when
        // Firebase is skipped.
        if (EXPECTED_APP_ID.isEmpty()) return
        runCatching {
            // Initializing a second default app throws, so this check lets init run more than
            // once.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId(EXPECTED_APP_ID)
                    .setApiKey(EXPECTED_API_KEY)
                    .setProjectId(EXPECTED_PROJECT_ID)
                    .setGcmSenderId(EXPECTED_SENDER_ID)
                    .build()
                FirebaseApp.initializeApp(ctx, options)
            }
            ready = true
        }
    }

    fun channel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "الإشعارات", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * The default id is the current time in ms mod 100000 plus 100, giving 100..100099. A time
     * ending in 34567 yields 34667, and a later call landing on the same id replaces that
     * notification.
     */
    fun show(ctx: Context, title: String, body: String, id: Int = (System.currentTimeMillis() % 100000).toInt() + 100) {
        channel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Request code 1 and the same intent on every call mean all notifications share one
        // PendingIntent that reopens MainActivity.
        val open = PendingIntent.getActivity(
            ctx, 1, Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        runCatching {
            nm.notify(
                id,
                Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_bell)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build(),
            )
        }
    }

    /**
     * Get this device's FCM token and register it with the backend. force = re-register even if the
     * same token was already sent for this driver.
     */
    fun register(prefs: SharedPreferences, api: Api, scope: CoroutineScope, driverId: Long, force: Boolean = false) {
        if (!ready) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrEmpty()) send(prefs, api, scope, driverId, token, force)
            }
        }
    }

    fun send(prefs: SharedPreferences, api: Api, scope: CoroutineScope, driverId: Long, token: String, force: Boolean = false) {
        val lastSent = prefs.getString(SENT_KEY, null)
        // The key pairs driver and token, so a different driver on the same token still triggers a
        // post. Only the token itself goes into the request.
        val mine = "$driverId|$token"
        if (!force && lastSent == mine) return // unchanged for this driver
        scope.launch(Dispatchers.IO) {
            runCatching {
                api.post("/captain/push/native", JSONObject().put("token", token).put("platform", "android"), timeoutMs = 8000)
            }.onSuccess {
                // Written only after the post succeeds, so a failed post is retried on the next
                // call.
                prefs.edit().putString(SENT_KEY, mine).apply()
            }
        }
    }

    /**
     * Un-link THIS device's FCM token from the driver so they stop receiving notifications.
     */
    suspend fun unregister(prefs: SharedPreferences, api: Api) {
        // Takes the token part of the stored "driverId|token", so "42|abc" gives "abc". With
        // nothing stored, no request is made.
        val mine = prefs.getString(SENT_KEY, null)?.substringAfter('|') ?: return
        // A failed request is swallowed, and the record below is still cleared.
        runCatching { api.post("/captain/push/native/remove", JSONObject().put("token", mine), timeoutMs = 4000) }
        prefs.edit().remove(SENT_KEY).apply() // forget it so the next registration is sent again
    }

    private const val SENT_KEY = "push:sent"
}
