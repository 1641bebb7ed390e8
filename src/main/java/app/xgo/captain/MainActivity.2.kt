package app.xgo.captain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.xgo.captain.core.BootPhase
import app.xgo.captain.frame.Route
import app.xgo.captain.safety.LocalSafety
import app.xgo.captain.theme.Xgo
import app.xgo.captain.theme.XgoTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    // pending answer of the location permission request
    private var permWait: CompletableDeferred<Boolean>? = null
    /**
     * Registered during construction, because result launchers must be registered before the
     * activity is started. A grant of either fine or coarse location counts as true.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            permWait?.complete(granted.values.any { it })
        }
    private val updateUrl: MutableState<String> = mutableStateOf("")
    private val updateName: MutableState<String> = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each call replaces permWait, so only the latest request receives the result.
        core.shift.requestPermission = {
            val w = CompletableDeferred<Boolean>()
            permWait = w
            permLauncher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
            w.await()
        }
        // observe state changes — drives imperative bits
        lifecycleScope.launch {
            // Once the state carries a non-empty label, a still-pending permission wait is
            // completed with false, so a suspended requestPermission returns instead of hanging.
            core.store.state.collect { st ->
                // dismiss the permission ask once location resolves
                if (st.label.isNotEmpty()) permWait?.takeIf { !it.isCompleted }?.complete(false)
            }
        }
        core.home.openAppSettings = {
            runCatching {
                startActivity(android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:$packageName")))
            }
            Unit
        }
        setContent {
            val dark = core.home.dark
            val st by core.store.state.collectAsState()
            // paint the status-bar zone to match the top chrome (edge-to-edge:
            // you can't inset-pad a background; you paint it to the top edge).
            val route = if (st.boot == BootPhase.APP) st.route else null
            val tinted = (route == Route.ACCOUNT || route == Route.OFFERS ||
                route != null && (drawerOpen || menuPages.tiersOpen)) && !dark
            val status = when {
                tinted && (drawerOpen || menuPages.tiersOpen || route == Route.OFFERS) ->
                    Color(0xFFF7F2E8)   // menu-top tint
                tinted -> Color(0xFFF1EADC)
                dark -> Color(0xFF0A0A0A)
                else -> Color(0xFFFFFFFF)
            }
            val view = LocalView.current
            // Keyed on status, view and dark so the lambda is rebuilt only when one of them
            // changes. SideEffect reapplies it after every successful composition.
            val reclaim = remember(status, view, dark) { {
                window.statusBarColor = status.toArgb()
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
                Unit
            } }
            SideEffect(reclaim)
            XgoTheme(darkTheme = dark) {
                CompositionLocalProvider(LocalSafety provides core.safety) {
            // The outer background fills the system-bar inset zone with the status colour. The
            // inner background starts only after the padding and covers the content area.
            Box(Modifier.fillMaxSize().background(status).systemBarsPadding().background(Xgo.colors.bg)) {
                Root()
                UpdateBar(this)   // persistent non-modal update nudge, overlay
            }
                }
            }
        }
    }

    override fun onStart() { super.onStart(); core.onVisible(true) }
    override fun onStop() { core.onVisible(false); super.onStop() }

    override fun onPause() { core.login.onPause(); core.login.setVisible(false); super.onPause() }
    override fun onResume() {
        super.onResume(); core.login.setVisible(true); core.login.onResume(); checkUpdate()
    }

    // Offer the non-modal update bar when a newer version_code is announced;
    // checked at most once every 10 minutes.
    private var lastUpdateCheck = 0L
    private fun checkUpdate() {
        val now = System.currentTimeMillis()
        // lastUpdateCheck starts at 0, so the first onResume always runs the check.
        if (now - lastUpdateCheck < 600_000) return
        lastUpdateCheck = now
        lifecycleScope.launch {
            val j = withContext(Dispatchers.IO) {
                null as JSONObject?
            } ?: return@launch
            // A missing version_code reads as 0, so no bar is shown.
            if (j.optInt("version_code", 0) <= 131) return@launch
            updateName.value = j.optString("version_name")
            // An empty or absent url falls back to the fixed download page.
            updateUrl.value = j.optString("url").ifEmpty { "https://downloads.example/apps/app.html" }
        }
    }
}
