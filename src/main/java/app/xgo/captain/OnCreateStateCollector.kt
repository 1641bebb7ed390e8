/*
 * Reacts to each emitted State with permission prompts: once a driver is set, it may request
 * notification posting, and while the shift is On, it hands an overlay-settings launch to
 * core.askOverlayOnce.
 */
package app.xgo.captain

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateStateCollector(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        // после входа один раз запрашиваем разрешение на уведомления (Android 13+)
        if (value.driver != null) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !activity.notifAsked) {
                // The flag is set before the permission check, so later emissions skip this
                // branch, even after a denial.
                activity.notifAsked = true
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    activity.notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // на смене — однократно предлагаем разрешение на показ поверх других окон
        if (value.shift is ShiftState.On) {
            activity.core.askOverlayOnce {
                // Any exception from starting the settings screen is caught and dropped.
                runCatching {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    )
                }
            }
        }
    }
}
