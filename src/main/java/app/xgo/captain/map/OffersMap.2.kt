package app.xgo.captain.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.xgo.captain.core.Offer
import app.xgo.captain.core.Pos
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import kotlin.math.roundToInt
import org.maplibre.android.maps.MapView

/**
 * OffersMap — the offers-screen map. A MapLibre engine + a Compose pin overlay.
 * The MapLibre MapView is hosted as a View via AndroidView (it is not a
 * composable itself); the pins are Compose UI that follow the camera by
 * projecting native screen coordinates.
 *
 * [dark] switches the map between its light and dark theme.
 */
@Composable
fun OffersMapView(ctl: OffersMap, dark: Boolean, offers: List<Offer>, pos: Pos?, defaultSelected: Boolean, selected: Boolean = defaultSelected, active: Boolean = true, offer: Offer? = null) {
    val owner = LocalLifecycleOwner.current
    // Density is cached on every composition; update pushes theme + pins
    // without re-running the factory.
    ctl.density = LocalDensity.current.density
    // A remembered holder lets the lifecycle observer and onDispose reach the MapView, which is
    // only created inside the factory.
    val views = remember { arrayOfNulls<MapView>(1) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            OffersMap.init(ctx)
            MapView(ctx).also { it.onCreate(null); ctl.attach(it, dark); views[0] = it }
        },
        update = { ctl.syncTheme(dark); ctl.update(offers, pos) },
    )
    // MapView doesn't track the host lifecycle itself — forward start/resume/pause/stop to it.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            views[0]?.let { v -> when (e) {
                Lifecycle.Event.ON_START -> v.onStart(); Lifecycle.Event.ON_RESUME -> v.onResume()
                Lifecycle.Event.ON_PAUSE -> v.onPause(); Lifecycle.Event.ON_STOP -> v.onStop()
                else -> {}
            } }
        }
        owner.lifecycle.addObserver(obs)
        // The observer is removed first, so no further events reach the view while it is paused,
        // stopped and destroyed.
        onDispose { owner.lifecycle.removeObserver(obs); ctl.detach(); views[0]?.let { it.onPause(); it.onStop(); it.onDestroy() } }
    }
    // Reading camTick subscribes this composition to camera moves so the pins re-project.
    ctl.camTick
    // When inactive, the offer pins and route are hidden, but the worker dot still shows because
    // pos is passed unchanged.
    Pins(if (active) offers else emptyList(), pos, selected, if (offer != null && active) offer else null) { lat, lng ->
        ctl.screen(lat, lng)?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
    }
}

@Composable
fun Pins(offers: List<Offer>, pos: Pos?, selected: Boolean, offer: Offer? = null, project: (Double, Double) -> IntOffset?) {
    val C = Xgo.colors
    // An absolute top-left origin keeps the physical left edge under RTL layouts, so it matches
    // the map's screen coordinates.
    Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        // Route line pickup→destination, projected with the same camera projection
        // as the pins so it tracks the map.
        val pickup = offer?.takeIf { it.pickupLat != null && it.pickupLng != null }?.let { project(it.pickupLat!!, it.pickupLng!!) }
        val dest = offer?.takeIf { it.destLat != null && it.destLng != null }?.let { project(it.destLat!!, it.destLng!!) }
        // The line needs both ends. Either marker is still drawn alone.
        if (pickup != null && dest != null) {
            Canvas(Modifier.fillMaxSize()) {
                val s = Offset(pickup.x.toFloat(), pickup.y.toFloat())
                val e = Offset(dest.x.toFloat(), dest.y.toFloat())
                // The wider translucent dark stroke is drawn first and shows as a 2dp edge on each
                // side of the 5dp brand line.
                drawLine(Color.Black.copy(alpha = 0.35f), s, e, 9.dp.toPx(), cap = StrokeCap.Round)
                drawLine(C.brand, s, e, 5.dp.toPx(), cap = StrokeCap.Round)
            }
        }
        // destination marker
        if (dest != null) {
            // The 26dp lift puts the label above the 24dp circle, whose bottom sits on the point.
            Box(Modifier.at(dest, cx = 0.5f, cy = 1f).offset(y = (-26).dp).background(DEST, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp)) { Text("الوجهة", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 16.sp) }
            Box(Modifier.at(dest, cx = 0.5f, cy = 1f).size(24.dp).shadow(3.dp, CircleShape).background(Color.White, CircleShape).padding(4.dp).background(DEST, CircleShape))
        }
        // pickup marker (distinct from the worker dot)
        if (pickup != null) {
            // The 32dp lift clears a 30dp numbered pin anchored at the same pickup point.
            Box(Modifier.at(pickup, cx = 0.5f, cy = 1f).offset(y = (-32).dp).background(C.brand, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp)) { Text("الزبون", color = C.onBrand, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 16.sp) }
        }
        // worker dot
        pos?.let { wp ->
            project(wp.lat, wp.lng)?.let { pt ->
                // optional ring first, then the halo and the dot on top
                if (selected) Box(Modifier.at(pt, cx = 0.5f, cy = 0.5f).size(170.dp).background(C.brand.copy(alpha = 0.12f), CircleShape).border(BorderStroke(2.dp, C.brand), CircleShape))
                // Later children draw on top, so the halo sits over the ring and the dot over the
                // halo.
                Box(Modifier.at(pt, cx = 0.5f, cy = 0.5f).size(30.dp).background(C.info.copy(alpha = 0.25f), CircleShape))
                Box(Modifier.at(pt, cx = 0.5f, cy = 0.5f).size(18.dp).background(C.surface, CircleShape).padding(3.dp).background(C.info, CircleShape))
            }
        }
        // numbered pickup pin per offer
        offers.forEachIndexed { i, o ->
            if (o.pickupLat != null && o.pickupLng != null)
                project(o.pickupLat!!, o.pickupLng!!)?.let { pt ->
                    Box(Modifier.at(pt, cx = 0.5f, cy = 1f).size(30.dp).shadow(3.dp, CircleShape).background(C.block, CircleShape).padding(2.dp)
                        .background(C.brand, CircleShape), contentAlignment = Alignment.Center) {
                        // Numbers follow list order from 1. An offer with no pickup coordinates
                        // gets no pin but still uses up its number.
                        Text("${i + 1}", color = C.onBrand, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 14.sp)
                    }
                }
        }
    }
}

/** Position a child so its (cx,cy) anchor point lands at the projected point. */
private fun Modifier.at(pt: IntOffset, cx: Float, cy: Float): Modifier = this.then(Modifier.layout { m, c ->
    val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
    // Shifts by the anchor fraction of the measured size. For example, a 30dp pin at density 2 is
    // 60px, so cx=0.5 and cy=1 place it at (pt.x−30, pt.y−60), with its bottom centre on the
    // point.
    val x = pt.x - (p.width * cx).roundToInt(); val y = pt.y - (p.height * cy).roundToInt()
    // Reporting a 0×0 size keeps each marker from taking space in the Box; the child is placed at
    // absolute offsets from the Box's top-left corner.
    layout(0, 0) { p.place(x, y) }
})

private val DEST = Color(0xFFE0584A) // destination marker red
