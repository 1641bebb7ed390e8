/*
 * Drives a MapLibre map for a ride screen and draws Compose pins above it. RideMap owns the map
 * and its style: attach() gets the map asynchronously, load() adds three empty GeoJSON line
 * sources to the base style, and update() stores the latest RideMapData, fills those sources and
 * frames the camera. Every camera move bumps camTick, a Compose state that RideMapView reads, so
 * RidePins recomposes and projects each point to screen pixels again. Framing stops once the user
 * pans or nav mode is on; follow() and navigate() switch between framing and a tilted nav camera.
 */
package app.xgo.captain.map

import android.content.Context
import android.graphics.PointF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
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
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/**
 * Carries state between the Compose view and map callbacks; one instance can be attached again
 * after detach().
 */
class RideMap(private val src: MapStyleSource, private val scope: CoroutineScope) {
    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * Theme of the last requested style; syncTheme compares against it.
     */
    private var dark = false
    /**
     * True only after a style has loaded; update() and screen() depend on it.
     */
    var ready = false; private set
    /**
     * Set when fetching the base style throws; syncTheme then never reloads.
     */
    var failed = false; private set
    var onState: () -> Unit = {}
    private var userMoved = false
    /**
     * Latest data, kept across detach and replayed when a style loads or follow() changes.
     */
    private var last: RideMapData? = null
    /**
     * Signature of the points last framed; empty means nothing framed yet, so the next fit jumps
     * instead of easing.
     */
    private var fitSig = ""
    private var followOn = false
    var navOn = false; private set
    /**
     * Compose state bumped on camera move, idle, style load and nav toggle, so readers recompose.
     */
    var camTick by mutableIntStateOf(0); private set
    /**
     * Set by RideMapView on each composition to turn dp padding into pixels.
     */
    var density: Float = 1f

    /**
     * Keeps dark and last, so a later attach reloads with the same data and jumps straight to it.
     */
    fun detach() { map = null; style = null; ready = false; fitSig = ""; userMoved = false }

    fun attach(view: MapView, dark: Boolean) {
        detach(); this.dark = dark
        view.getMapAsync { m ->
            map = m
            m.uiSettings.apply { setRotateGesturesEnabled(false); setTiltGesturesEnabled(false); setLogoEnabled(false); setCompassEnabled(false) }
            // Static default frame centered on HAMA; fit()/follow() move it
            // once ride data arrives.
            m.cameraPosition = CameraPosition.Builder().target(LatLng(MapStyles.HAMA_LAT, MapStyles.HAMA_LNG)).zoom(13.0).build()
            // Any user gesture stops fit() from snapping the camera back.
            m.addOnCameraMoveStartedListener { if (it == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) userMoved = true }
            m.addOnCameraMoveListener { camTick++ }
            m.addOnCameraIdleListener { camTick++ }
            // The load runs in scope because src.base is suspending; map is already set when it
            // starts.
            scope.launch { load(dark) }
        }
    }

    /**
     * Delegates to OffersMap.init.
     */
    fun init(ctx: Context) { OffersMap.init(ctx) }

    /**
     * On failure the previous style stays on screen and only failed and onState() report it.
     */
    private suspend fun load(d: Boolean) {
        val s = try {
            // The base style JSON gets three extra line layers before it is applied.
            withLines(src.base(d), "#D4AF37").toString()
        } catch (e: Exception) { failed = true; onState(); return }
        // setStyle invalidates the old style, so lines() leaves the sources alone until the new one lands.
        style = null
        map?.setStyle(Style.Builder().fromJson(s)) { st ->
            style = st; ready = true
            // Pushes stored data into the new empty sources; fitSig survives a theme reload, so
            // unchanged points leave the camera where it is.
            last?.let { lines(it); fit(it) }
            camTick++; onState()
        }
    }

    /**
     * Adds one source and one line layer per entry; appended layers draw above the base layers,
     * and approach-case (width 11) sits under approach (width 7) as its outline.
     */
    private fun withLines(st: JSONObject, brand: String): JSONObject {
        val sources = st.getJSONObject("sources"); val layers = st.getJSONArray("layers")
        listOf(Triple("ride", brand, 5), Triple("approach-case", "#FFFFFF", 11), Triple("approach", "#F5C518", 7)).forEach { (id, color, w) ->
            sources.put(id, JSONObject("""{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}"""))
            layers.put(JSONObject("""{"id":"$id-line","type":"line","source":"$id","layout":{"line-cap":"round","line-join":"round"},"paint":{"line-color":"$color","line-width":$w,"line-opacity":0.95}}"""))
        }
        return st
    }

    /**
     * dark is updated before the launch so later update() calls with the same theme don't start a
     * second load.
     */
    fun syncTheme(d: Boolean) { if (map != null && !failed && d != dark) { dark = d; scope.launch { load(d) } } }

    /**
     * Builds a LineString with [lng, lat] pairs as GeoJSON requires; fewer than two points yields
     * an empty FeatureCollection, which clears the line, and a null style makes it a no-op.
     */
    private fun line(id: String, pts: List<app.xgo.captain.ride.LatLng>?) {
        val coords = org.json.JSONArray()
        if (pts != null && pts.size >= 2) pts.forEach { coords.put(org.json.JSONArray().put(it.lng).put(it.lat)) }
        val fc = JSONObject().put("type", "FeatureCollection").put("features", org.json.JSONArray().apply {
            if (coords.length() >= 2) put(JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords)))
        })
        style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc.toString())
    }

    /**
     * The approach feeds both the outline and the fill layer.
     */
    private fun lines(d: RideMapData) { line("ride", d.route); line("approach-case", d.approach); line("approach", d.approach) }

    /**
     * Stores data even before the style is ready so load() can replay it.
     */
    fun update(d: RideMapData) { last = d; if (!ready) return; lines(d); fit(d) }

    private fun fit(d: RideMapData) {
        val m = map ?: return
        if (userMoved || navOn) return
        // Following: frame the approach trail plus me. Otherwise: pickup,
        // destination and me.
        val pts = when {
            // A single approach point is not enough to frame, so that case falls back to pickup,
            // destination and me.
            followOn && d.approach != null && d.approach.size > 1 -> d.approach + listOfNotNull(d.me)
            else -> d.let { listOfNotNull(it.pickup, it.dest, it.me) }
        }
        // Rounds to three decimals, e.g. 12.34567,45.67891 becomes "12.346,45.679"; smaller moves
        // give the same signature and skip a refit, and the "f" prefix separates follow mode.
        val sig = (if (followOn) "f" else "") + pts.joinToString("|") { String.format(Locale.US, "%.3f,%.3f", it.lat, it.lng) }
        if (pts.isEmpty() || sig == fitSig) return; val first = fitSig.isEmpty(); fitSig = sig
        // One point has no bounds, so it is centered at zoom 14.
        val pos = if (pts.size == 1) CameraPosition.Builder().target(LatLng(pts[0].lat, pts[0].lng)).zoom(14.0).build()
        else runCatching {
            // E.g. density 2.5 gives 175 px padding when following and 100 px otherwise.
            val pad = ((if (followOn) 70 else 40) * density).roundToInt()
            val c = m.getCameraForLatLngBounds(LatLngBounds.Builder().includes(pts.map { LatLng(it.lat, it.lng) }).build(), intArrayOf(pad, pad, pad, pad))!!
            // Zoom is capped at 17 when following and 15 otherwise, so close points don't zoom in
            // too far.
            CameraPosition.Builder().target(c.target).zoom(min(c.zoom, if (followOn) 17.0 else 15.0)).build()
        }.getOrElse { CameraPosition.Builder().target(LatLng(pts[0].lat, pts[0].lng)).zoom(14.0).build() }
        val cam = CameraUpdateFactory.newCameraPosition(pos)
        // The first framing jumps; later ones ease over 300 ms.
        if (first) m.moveCamera(cam) else m.easeCamera(cam, 300)
    }

    /**
     * Clearing userMoved and fitSig forces an immediate refit even when the points are unchanged.
     */
    fun follow(on: Boolean) { followOn = on; userMoved = false; fitSig = ""; last?.let { fit(it) } }

    // Toggles nav mode; leaving it eases the camera back to north-up and flat.
    fun navigate(on: Boolean) {
        // The camTick bump makes RideMapView recompose and switch the pin style.
        navOn = on; camTick++
        if (!on) map?.let { m ->
            m.easeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(m.cameraPosition).bearing(0.0).tilt(0.0).padding(0.0, 0.0, 0.0, 0.0).build()), 400)
        }
    }

    /**
     * No-op unless nav mode is on; a null heading keeps the current bearing. E.g. heightPx 2000
     * gives 900 px of top padding.
     */
    fun navCamera(me: app.xgo.captain.ride.LatLng, heading: Double?, heightPx: Int) {
        val m = map ?: return
        if (!navOn) return
        // Top padding pushes my dot toward the lower part of the screen so the
        // road ahead gets the space.
        val pos = CameraPosition.Builder().target(LatLng(me.lat, me.lng)).zoom(17.0).tilt(55.0).padding(0.0, heightPx * 0.45, 0.0, 0.0)
        heading?.let { pos.bearing(it) }
        m.easeCamera(CameraUpdateFactory.newCameraPosition(pos.build()), 900, false)
    }

    /**
     * Returns 0 when no map is attached.
     */
    fun bearing(): Double = map?.cameraPosition?.bearing ?: 0.0

    /**
     * Returns null until the style is ready, which hides every pin.
     */
    fun screen(p: app.xgo.captain.ride.LatLng): PointF? = if (ready) map?.projection?.toScreenLocation(LatLng(p.lat, p.lng)) else null
}

@Composable
fun RideMapView(ctl: RideMap, themeDark: Boolean, d: RideMapData) {
    val life = LocalLifecycleOwner.current
    ctl.density = LocalDensity.current.density
    // A one-slot array lets the observer and dispose block reach the view made in factory without
    // causing recomposition.
    val mapView = remember { arrayOfNulls<MapView>(1) }

    // factory runs once and drives the MapView through create, start and resume itself; update
    // runs on each recomposition.
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            ctl.init(ctx)
            val mv = MapView(ctx).apply { onCreate(null); onStart(); onResume() }
            ctl.attach(mv, themeDark); mapView[0] = mv; mv
        },
        modifier = Modifier.fillMaxSize(),
        update = { ctl.syncTheme(themeDark); ctl.update(d) },
    )
    // Keyed on the lifecycle owner, so a new owner moves the observer to it.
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
        // The controller detaches before the view is destroyed, so no call reaches the dead map.
        onDispose {
            life.lifecycle.removeObserver(obs); ctl.detach()
            mapView[0]?.apply { onPause(); onStop(); onDestroy() }
        }
    }

    // Re-read on every camera tick so overlay pins follow the map.
    ctl.camTick
    // Points that cannot be projected get no pin.
    RidePins(d, ctl.navOn) { p ->
        ctl.screen(p)?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
    }
}

/**
 * Pins sit in a top-left box so offsets are plain screen pixels; project returns null to skip a
 * point.
 */
@Composable
fun RidePins(d: RideMapData, nav: Boolean = false, project: (app.xgo.captain.ride.LatLng) -> IntOffset?) {
    val c = Xgo.colors
    Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        if (nav) {
            // Nav puck: an upward arrow with a white outline.
            d.me?.let { me ->
                project(me)?.let { o ->
                    androidx.compose.foundation.Canvas(modifier = Modifier.placeAtOffset(o).size(34.dp, 40.dp)) {
                        drawArrow(0f, 0f, size.width, size.height, Color.White)
                        // The same arrow inset by 6 dp on top and sides and 5 dp at the bottom,
                        // leaving a white outline.
                        drawArrow(6.dp.toPx(), 6.dp.toPx(), size.width - 6.dp.toPx(), size.height - 5.dp.toPx(), Color(0xFF1E88FF))
                    }
                }
            }
        } else {
            d.me?.let { me -> project(me)?.let { o ->
                // Ring around the captain while the shift is on.
                if (d.shiftOn) {
                    // 170 dp circle centered on the captain.
                    Box(Modifier.placeAtOffset(o).size(170.dp)
                        .background(c.brand.copy(alpha = 0.12f), CircleShape)
                        .border(BorderStroke(2.dp, c.brand), CircleShape))
                }
                // Halo of 30 dp behind an 18 dp dot with a 3 dp surface-colored rim.
                Box(Modifier.placeAtOffset(o).size(30.dp).background(c.info.copy(alpha = 0.25f), CircleShape))
                Box(Modifier.placeAtOffset(o).size(18.dp).background(c.surface, CircleShape).padding(3.dp).background(c.info, CircleShape))
            }}
        }
        // The pickup and destination badges swap fill and ring colors to tell them apart.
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

/**
 * Tip at top center, two bottom corners, and a notch at 78% of the height; in a 34x40 box the tip
 * is (17,0) and the notch (17,31.2).
 */
private fun DrawScope.drawArrow(x1: Float, y1: Float, x2: Float, y2: Float, color: Color) {
    val path = Path().apply {
        moveTo((x1 + x2) / 2f, y1)
        lineTo(x2, y2)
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
        // A 0x0 layout keeps pins from affecting the box; subtracting half the size centers them,
        // e.g. a 75 px pin is placed 37 px left and up.
        layout(0, 0) { placeable.place(offset.x - placeable.width / 2, offset.y - placeable.height / 2) }
    }
)
