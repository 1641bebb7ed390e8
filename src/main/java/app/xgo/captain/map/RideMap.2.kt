package app.xgo.captain.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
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
import app.xgo.captain.ride.LatLng
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import org.maplibre.android.maps.MapView
import kotlin.math.roundToInt

@Composable
fun RideMapView(ctl: RideMap, themeDark: Boolean, d: RideMapData) {
    val life = LocalLifecycleOwner.current
    ctl.density = LocalDensity.current.density
    // The factory creates the view, but the lifecycle observer and onDispose also need it. This
    // remembered holder keeps it reachable across recompositions.
    val mapView = remember { arrayOfNulls<MapView>(1) }

    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            ctl.init(ctx)
            val mv = MapView(ctx).apply { onCreate(null); onStart(); onResume() }
            ctl.attach(mv, themeDark); mapView[0] = mv; mv
        },
        modifier = Modifier.fillMaxSize(),
        update = { ctl.syncTheme(themeDark); ctl.update(d) },
    )
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e ->
            val mv = mapView[0] ?: return@LifecycleEventObserver
            when (e) {
                Lifecycle.Event.ON_START -> mv.onStart(); Lifecycle.Event.ON_RESUME -> mv.onResume()
                Lifecycle.Event.ON_PAUSE -> mv.onPause(); Lifecycle.Event.ON_STOP -> mv.onStop()
                else -> {}
            }
        }
        life.lifecycle.addObserver(obs)
        onDispose {
            life.lifecycle.removeObserver(obs); ctl.detach()
            // Runs the teardown callbacks in the order pause, stop, destroy, after the observer is
            // removed so no event can reach the view afterward.
            mapView[0]?.apply { onPause(); onStop(); onDestroy() }
        }
    }

    // Re-read on every camera tick so overlay pins follow the map.
    ctl.camTick
    RidePins(d, ctl.navOn) { p ->
        ctl.screen(p)?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
    }
}

@Composable
fun RidePins(d: RideMapData, nav: Boolean = false, project: (LatLng) -> IntOffset?) {
    val c = Xgo.colors
    // AbsoluteAlignment keeps the top-left origin in RTL layouts too, so projected pixel offsets
    // line up with the map.
    Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        if (nav) {
            // Nav puck: an upward arrow with a white outline.
            d.me?.let { me ->
                project(me)?.let { o ->
                    androidx.compose.foundation.Canvas(modifier = Modifier.placeAtOffset(o).size(34.dp, 40.dp)) {
                        drawArrow(0f, 0f, size.width, size.height, Color.White)
                        // The blue arrow is inset 6dp at the top and sides and 5dp at the bottom,
                        // leaving a white outline.
                        drawArrow(6.dp.toPx(), 6.dp.toPx(), size.width - 6.dp.toPx(), size.height - 5.dp.toPx(), Color(0xFF1E88FF))
                    }
                }
            }
        } else {
            d.me?.let { me -> project(me)?.let { o ->
                // Ring around the captain while the shift is on.
                if (d.shiftOn) {
                    Box(Modifier.placeAtOffset(o).size(170.dp)
                        .background(c.brand.copy(alpha = 0.12f), CircleShape)
                        .border(BorderStroke(2.dp, c.brand), CircleShape))
                }
                Box(Modifier.placeAtOffset(o).size(30.dp).background(c.info.copy(alpha = 0.25f), CircleShape))
                Box(Modifier.placeAtOffset(o).size(18.dp).background(c.surface, CircleShape).padding(3.dp).background(c.info, CircleShape))
            }}
        }
        // A null point, or one that projects to null, draws nothing. The pickup and destination
        // use swapped colour pairs.
        listOf(Triple(d.pickup, "أ", true) /*أ*/, Triple(d.dest, "ب", false) /*ب*/).forEach { (p, label, isA) ->
            p?.let { pt -> project(pt)?.let { o ->
                Box(Modifier.placeAtOffset(o).size(30.dp).shadow(3.dp, CircleShape)
                    .background(if (isA) c.blockBrand else c.block, CircleShape)
                    .padding(2.dp)
                    .background(if (isA) c.block else c.brand, CircleShape),
                    contentAlignment = Alignment.Center) {
                    Text(label, color = if (isA) c.blockBrand else c.onBrand, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 14.sp)
                }
            }}
        }
    }
}

private fun DrawScope.drawArrow(x1: Float, y1: Float, x2: Float, y2: Float, color: Color) {
    val path = Path().apply {
        moveTo((x1 + x2) / 2f, y1)
        lineTo(x2, y2)
        // The rear notch sits at 78% of the height. For the 40dp puck this is 31.2dp down from the
        // tip.
        lineTo((x1 + x2) / 2f, y1 + (y2 - y1) * 0.78f)
        lineTo(x1, y2)
        close()
    }
    drawPath(path, color)
}

/** Center an overlay pin horizontally and vertically on its projected point. */
private fun Modifier.placeAtOffset(offset: IntOffset): Modifier = this.then(
    Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Reports a 0×0 size so pins never take space in the Box, then places the pin centered on
        // the point. A 30dp pin at 3.0 density is 90px, so a point at x=200 puts its left edge at
        // 155.
        layout(0, 0) { placeable.place(offset.x - placeable.width / 2, offset.y - placeable.height / 2) }
    }
)
