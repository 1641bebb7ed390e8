package app.xgo.captain

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.frame.Banners
import app.xgo.captain.frame.FrameState
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.Route
import app.xgo.captain.map.RideMapData
import app.xgo.captain.map.RideMapView
import app.xgo.captain.ride.LatLng
import app.xgo.captain.ride.RideActions
import app.xgo.captain.ride.RideLogic
import app.xgo.captain.ride.RideScreen
import app.xgo.captain.ride.RideView

class MainActivity : ComponentActivity() {

    /** Ride screen: banners on top, then the ride card with its map and action callbacks. */
    @Composable
    private fun RideRoute(s: State, frame: FrameState, now: Long) {
        val ctl = core.ride
        // Back returns to the offers list instead of leaving the activity.
        BackHandler { core.go(Route.OFFERS, null) }
        // Re-run on every position fix and clock tick.
        LaunchedEffect(s.pos, now) {
            ctl.onTick()
        }
        // The trip is read once per composition, so the callbacks below act on this snapshot.
        val trip = ctl.data
        Column(modifier = Modifier.fillMaxSize()) {
            // The dismiss lambda is remembered per core.home, so Banners keeps the same callback
            // across recompositions.
            Banners(
                frames = FrameText.banners(frame, now),
                dismiss = remember(core.home) { { id -> core.home.dismissFrame(id) } },
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
            )
            // The initial rating is looked up only for trips with status "DONE". The receipt is
            // looked up for any loaded trip.
            RideScreen(
                state = s,
                ride = RideView(
                    shown = ctl.shownId,
                    data = trip,
                    error = ctl.error,
                    approach = ctl.approach,
                    busy = ctl.busy,
                    msg = ctl.msg,
                    hasStart = ctl.hasStart(),
                    doneNoMap = RideLogic.noGpsVisible(
                        s.features?.doneWithoutGps,
                        ctl.rejected,
                        ctl.gpsFailSince,
                        now,
                        ctl.capReached(),
                    ),
                    dist = ctl.distText(),
                    receipt = trip?.let { ctl.storedReceipt(it.id) },
                    zohoReset = core.home.resetSeq,
                    initialRating = trip?.takeIf { it.status == "DONE" }
                        ?.let { ctl.rating(it.id) },
                ),
                actions = RideActions(
                    list = { core.go(Route.OFFERS, null) },
                    retry = { ctl.shownId?.let { id -> ctl.load(id) } },
                    accept = ctl::accept,
                    call = { number ->
                        try {
                            // Dial number always gets exactly one leading plus: both "123" and
                            // "+123" become "tel:+123". If no app handles ACTION_DIAL,
                            // startActivity throws, and the catch keeps the ride screen running.
                            startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${number.removePrefix("+")}")),
                            )
                        } catch (_: Throwable) {
                        }
                    },
                    launchNav = { ctl.setNav(true) },
                    allowStart = ctl::allowStartWithoutGps,
                    pickup = ctl::pickup,
                    end = ctl::endRide,
                    report = core.home::reportIssue,
                    support = core.home::openSupport,
                    rate = {
                        if (trip != null) {
                            // The rating is sent before the stored receipt is cleared; the screen
                            // returns to offers even when no trip is loaded.
                            ctl.sendRating(trip.id)
                            ctl.clearReceipt(trip.id)
                        }
                        core.go(Route.OFFERS, null)
                    },
                    endLost = { ctl.endLost() },
                ),
            ) {
                // The map is drawn only when a trip is loaded and navigation is off. The approach
                // line prefers the controller's live approach points over the trip's stored ones.
                if (trip != null && !ctl.navOn) {
                    RideMapView(
                        core = core.rideMap,
                        dark = core.home.dark,
                        data = RideMapData(
                            pickup = trip.pickup,
                            dest = trip.dest,
                            route = trip.routePoints,
                            approach = ctl.approach?.points ?: trip.approachPoints,
                            driver = s.pos?.let { LatLng(it.lat, it.lng) },
                            shiftOn = s.shift is ShiftState.On,
                        ),
                    )
                }
            }
        }
    }

}
