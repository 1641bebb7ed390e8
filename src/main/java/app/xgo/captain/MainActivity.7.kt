package app.xgo.captain

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.xgo.captain.core.State
import app.xgo.captain.frame.Banners
import app.xgo.captain.frame.FrameState
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.Route
import app.xgo.captain.ride.RideController
import app.xgo.captain.wallet.WalletActions
import app.xgo.captain.wallet.WalletScreen
import app.xgo.captain.wallet.WalletView

class MainActivity : ComponentActivity() {
    /** Wire the ride controller's SOS action to the platform dialer. */
    private fun RideController.bindSos(activity: MainActivity) {
        openSos { number ->
            runCatching { activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))) }
            // Returns Unit so the lambda yields nothing instead of the Result.
            Unit
        }
    }

    @Composable
    private fun WalletRoute(s: State, fs: FrameState, nowMs: Long) {
        val c = core
        val w = c.wallet
        // Back always returns to offers rather than to the previous screen.
        BackHandler { core.go(Route.OFFERS, null) }
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            Banners(
                items = FrameText.banners(fs, nowMs),
                onTap = c.home::onBanner,
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
            )
            WalletScreen(
                WalletView(
                    state = s.wallet,
                    stats = w.stats,
                    weeks = w.weeks,
                    onWeekToggle = w::toggleWeek,
                    chartOn = w.chartOn,
                    hasMore = w.hasMore,
                    txLoading = w.loadingTx,
                    txErr = w.txErr,
                    showXfer = w.transfersOn,
                    xfer = w.xfer,
                    bonusPct = s.topupBonusPct,
                    showTopup = s.features?.topup != false,
                    showTiers = c.shop.shopEnabled ?: s.features?.shopTopup == true,
                    topups = c.shop.topups,
                    contests = c.shop.contests,
                ),
                WalletActions(
                    onTopup = this::openTopup,
                    onTiers = { core.go(Route.PACKAGES, null) },
                    onRefresh = w::refresh,
                    onBank = w::selectBank,
                    onShowAllTx = w::showAllTx,
                    onToggleChart = w::toggleChart,
                    onXferMax   = { v -> w.onXferInput(v) },
                    onXferReason= { v -> w.onXferInput(reason = v) },
                    onSendXfer = w::sendXfer,
                    onXferPicked = w::xferPicked,
                    onXferPage = w::xferPage,
                    onScanQR = { openScanner(true) },
                    onResultRollouts = { menuPages.openTiers() },
                )
            )
        }
        // Refresh shop top-ups and contests once on entry.
        LaunchedEffect(Unit) { core.shop.refresh() }
    }

}
