package app.xgo.captain

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.xgo.captain.account.MenuPages
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.format.Fmt
import app.xgo.captain.login.Inbound
import app.xgo.captain.login.LoginActions
import app.xgo.captain.login.LoginRules
import app.xgo.captain.login.LoginText
import app.xgo.captain.map.RideMapData
import app.xgo.captain.map.RideMapView
import app.xgo.captain.ride.LatLng
import app.xgo.captain.ride.NavScreen
import app.xgo.captain.ride.RideLogic

class MainActivity : ComponentActivity() {

    /**
     * Backed by Compose state so the UI recomposes when the drawer opens or closes.
     */
    private val drawerOpenState = mutableStateOf(false)
    private var drawerOpen: Boolean
        get() = drawerOpenState.value
        set(value) { drawerOpenState.value = value }

    private val menuPagesLazy = lazy { MenuPages() }
    private val menuPages: MenuPages get() = menuPagesLazy.value

    /** Full-screen navigation view over the active ride; closes on back. */
    @Composable
    private fun NavOverlay(s: State) {
        val ride = core.ride
        // With no ride data the overlay renders nothing.
        val data = ride.data ?: return
        BackHandler { ride.setNav(false) }
        var voiceOn by remember { mutableStateOf(core.voiceOn()) }
        val dist = ride.distText()
        // ETA suffix in whole minutes, at least 1.
        val eta = ride.approach?.seconds?.let { " · " + Math.max(1, Math.round(it / 60).toInt()) + " د" } ?: ""
        // "—" means the distance is not known yet, so a calculating label is shown instead.
        val label = if (dist.first == "—") "عم نحسب…" else dist.first + eta
        NavScreen(
            label,
            voiceOn,
            ride.navBanner,
            { ride.setNav(false) },
            {
                core.toggleVoice()
                // Re-reads the setting from core after toggling so the local state matches it.
                voiceOn = core.voiceOn()
            },
            {
                // navUrl can return null for some statuses, in which case the button does nothing.
                val url = RideLogic.navUrl(data.status, data.pickup, data.dest)
                if (url != null) {
                    openMaps(url)
                }
            },
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Stores the map height on every recomposition so it follows layout changes.
                core.navMapHeightPx = constraints.maxHeight
                RideMapView(
                    core.rideMap,
                    core.home.dark,
                    RideMapData(
                        data.pickup,
                        data.dest,
                        data.routePoints,
                        ride.approach?.points ?: data.approachPoints,
                        s.pos?.let { LatLng(it.lat, it.lng) },
                        s.shift is ShiftState.On,
                    ),
                )
            }
        }
    }

    /** Opens the URL in Google Maps, falling back to any app that can view it. */
    private fun openMaps(url: String) {
        // Pinning the Maps package makes startActivity throw when that app is absent; the failure
        // falls back to an unpinned view intent, and a second failure is swallowed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.apps.maps")
        runCatching { startActivity(intent) }.onFailure {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    private fun loginActions(): LoginActions {
        val login = core.login
        return LoginActions(
            login::onPhoneChange,
            login::submitPhone,
            { openWa(null) },
            { openWa("com.whatsapp") },
            { openWa("com.whatsapp.w4b") },
            {
                val ib = inbound()
                if (ib != null) {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, LoginText.shareText(ib))
                    startActivity(Intent.createChooser(send, null))
                }
            },
            login::onCodeChange,
            login::verify,
            login::resend,
            {
                val ib = inbound()
                if (ib != null) {
                    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("wa", ib.text))
                    login.copied()
                }
            },
            { login.sendFallback(false) },
            login::changeNumber,
            login::onNameChange,
            login::submitName,
            login::toggleLang,
        )
    }

    fun dial(n: String) {
        runCatching {
            // Keeps only digits and '+' so spaces or dashes never reach the tel: URI; a missing
            // dialer is ignored.
            val digits = n.filter { it.isDigit() || it == '+' }
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))
        }
    }

    fun waTo(n: String) {
        // Uses the first part of the normalized phone when it parses, else the raw digits with '+'
        // dropped, since wa.me takes digits only.
        val number = Fmt.normalizePhone(n)?.first ?: n.filter { it.isDigit() }
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number"))) }
    }

    private fun inbound(): Inbound? = core.login.ui.value.inbound

    /** Opens the inbound WhatsApp link, optionally in a given WhatsApp package; falls back to the plain link. */
    private fun openWa(pkg: String?) {
        val ib = inbound() ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(LoginRules.waUri(ib)))
        // A null package leaves the intent open to any app that handles the URI.
        pkg?.let { intent.setPackage(it) }
        runCatching { startActivity(intent) }.onFailure {
            // If the WhatsApp URI cannot be opened, for example when the pinned package is not
            // installed, the plain inbound link is tried instead; a failure there is swallowed.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ib.link))) }
        }
    }
}
