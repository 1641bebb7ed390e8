package app.xgo.captain

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import app.xgo.captain.core.Offer
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.frame.Route
import app.xgo.captain.home.HomeController
import app.xgo.captain.home.OfferActions
import app.xgo.captain.home.OffersPager
import app.xgo.captain.map.OffersMapView

class MainActivity : ComponentActivity() {

    @Composable
    private fun offersPagerContent(
        s: State,
        list: List<Offer>,
        c: HomeController,
        activity: MainActivity,
        pager: PagerState,
        now: MutableLongState,
    ) {
        // Reading now.longValue here makes this content recompose whenever the clock state
        // changes.
        OffersPager(
            s,
            list,
            now.longValue,
            c.cardErr,
            c.resetSeq,
            OfferActions(
                c::accept,
                c::skip,
                activity.core.alerts::dismiss,
            ),
            pager,
        )
    }

    @Composable
    private fun mapContent(
        showMap: Boolean,
        c: HomeController,
        list: List<Offer>,
        s: State,
        pager: PagerState,
        scope: BoxScope,
    ) {
        // The map and its effect exist only while showMap is true. The focused offer is null when
        // the list is empty or the pager page is past its end.
        if (showMap) {
            // Keyed on Unit, so mapEffect runs once per time the map enters composition. It is
            // cancelled when showMap turns false and restarts when it turns true again.
            LaunchedEffect(Unit) {
                mapEffect(c)
            }
            // Falls back to the controller's look position while no own position is known
            OffersMapView(
                c.map,
                c.dark,
                list,
                s.pos ?: c.lookPos,
                s.shift is ShiftState.On,
                c.ui.radarOn,
                c.ui.pinsOn,
                list.getOrNull(pager.currentPage),
            )
        }
    }

    private fun onMenuSelected(
        activity: MainActivity,
        s: State,
        host: MainActivity,
        k: String,
    ) {
        // The drawer closes for every key, including unknown ones and "ride" when no ride is
        // active.
        host.drawerOpen = false
        when (k) {
            "account", "settings" -> {
                // Both keys open the same route. The flag is set before navigating so it is
                // already in place when the route opens.
                activity.core.setAccountToSettings(k == "settings")
                activity.core.go(Route.ACCOUNT, null)
            }
            "offers" -> activity.core.go(Route.OFFERS, null)
            "ride" ->
                s.feed.active?.let { a ->
                    activity.core.go(Route.RIDE, a.id)
                }
            "wallet" -> activity.core.go(Route.WALLET, null)
            "packages" -> activity.core.go(Route.PACKAGES, null)
            "tiers" -> activity.menuPages.openTiers()
            "rides" -> activity.core.go(Route.RIDES, null)
            "docs" -> activity.core.docs.open()
            "contact" -> activity.menuPages.openContact()
            "about" -> activity.menuPages.openAbout("1.2.0")
        }
    }

}
