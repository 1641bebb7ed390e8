/*
 * Keeps a foreground service alive with an ongoing, low-importance notification that shows caller
 * text and opens MainActivity on tap. Callers use the companion's start and stop. onStartCommand
 * builds the notification and promotes the service, and stops it if promotion throws.
 */
package app.xgo.captain.shift

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.xgo.captain.MainActivity
import app.xgo.captain.R

/** Foreground service shown while a shift is running. */
class ShiftService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification(intent?.getStringExtra(EXTRA_TEXT) ?: "الوردية شغّالة")
        try {
            // From API 29 the location foreground type is declared. Any throw stops the service
            // instead of propagating.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(ID, n)
        } catch (_: Throwable) { stopSelf() }
        // The system does not recreate the service after killing it, so a new start call is
        // needed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(text: String): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        // The channel is created only once. An existing channel keeps its original name and
        // importance.
        if (mgr.getNotificationChannel(CH) == null) {
            mgr.createNotificationChannel(NotificationChannel(CH, "الوردية", NotificationManager.IMPORTANCE_LOW))
        }
        // SINGLE_TOP reuses MainActivity when it is already on top rather than stacking a new
        // copy.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_shift)
            .setContentTitle("الوردية شغّالة")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CH = "shift"
        /**
         * A fixed id means each start replaces the same notification.
         */
        private const val ID = 7
        private const val EXTRA_TEXT = "text"

        fun start(ctx: Context, text: String) {
            try {
                // Failures are swallowed, so callers get no signal that the service did not start.
                ctx.startForegroundService(Intent(ctx, ShiftService::class.java).putExtra(EXTRA_TEXT, text))
            } catch (_: Throwable) { /* best-effort */ }
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, ShiftService::class.java)) } catch (_: Throwable) {}
        }
    }
}
