package app.xgo.captain.map

import android.content.Context
import android.graphics.PointF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.core.Offer
import app.xgo.captain.core.Pos
import app.xgo.captain.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import kotlin.math.roundToInt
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
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

class OffersMap(private val api: Api, private val scope: CoroutineScope, private val origin: String) {
    private var map: MapLibreMap? = null
    private var style: Style? = null
    var ready = false; private set
    private var heat: HeatData? = null
    private var heatOn = true
    var failed = false; private set
    private var fitted = false
    private var userMoved = false
    // Which ground (dark or light) the current style was built for.
    private var dark = false
    private val src = MapStyleSource(api, scope, origin)   // resolves the base style JSON

    // Called when the style loads or fails, so the host can redraw.
    var onState: () -> Unit = {}
    private suspend fun styleFor(darkGround: Boolean): String =
        MapStyles.withHeatLayers(src.base(darkGround), darkGround).toString()

    // Screen density, used to scale the padding of the bounds fit.
    var density = 1f

    // Follow = the camera tracks the own position; any user gesture on the map turns it off.
    var follow by mutableStateOf(false); private set
    private var followAt: Pos? = null   // the fix we last centred on; only a different fix moves the camera

    // Last (offers, me) pushed by the host, replayed once a style has loaded.
    private var last: Pair<List<Offer>, Pos?> = emptyList<Offer>() to null

    // Turning follow on centres on the last fix right away; turning it off re-enables fitting.
    fun followMe(on: Boolean) {
        follow = on; followAt = null
        // Turning follow off clears the pan and the signature, so the next update re-fits.
        if (on) { userMoved = false; last.let { update(it.first, it.second) }; return }; recenter()
    }
    var camTick by mutableIntStateOf(0); private set   // bumped on camera move/idle and style load; the host reads it to re-project the overlays

    /**
     * Clearing fitSig and userMoved makes the next attached map fit afresh.
     */
    fun detach() { map = null; style = null; ready = false; fitSig = ""; userMoved = false }   // null the style too, so applyHeat never writes into a dead one

    fun attach(view: MapView, isDark: Boolean) {
        // State from an earlier view is reset before the new map arrives.
        detach(); dark = isDark
        view.getMapAsync { m ->
            map = m
            m.uiSettings.apply {
                isRotateGesturesEnabled = false; isTiltGesturesEnabled = false
                isLogoEnabled = false; isAttributionEnabled = true; isCompassEnabled = false
            }
            m.cameraPosition = CameraPosition.Builder().target(LatLng(MapStyles.HAMA_LAT, MapStyles.HAMA_LNG)).zoom(13.5).build()
            // Only gestures count as a user move, so the camera moves that update() makes itself
            // never stop fitting or following.
            m.addOnCameraMoveStartedListener { r -> if (r == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) { userMoved = true; follow = false } }
            m.addOnCameraMoveListener { camTick++ }
            m.addOnCameraIdleListener { camTick++ }
            scope.launch { load(isDark) }   // loads the style, then sets `ready` and applies `heat`
        }
    }

    // (Re)build the style on the right ground. setStyle replaces the style wholesale, so the
    // heat state is re-applied right after it lands.
    private suspend fun load(isDark: Boolean) {
        // On failure, `failed` stays set, and syncTheme never reloads after that.
        val s = try { styleFor(isDark) } catch (_: Exception) { failed = true; onState(); return }
        // setStyle invalidates the old style, so applyHeat() only keeps the data until the new one lands.
        style = null
        map?.setStyle(Style.Builder().fromJson(s)) { st ->
            style = st; ready = true
            applyHeat()
            update(last.first, last.second)   // replay the last offers+me
            camTick++
            onState()
        }
    }

    // Reload the style when the theme flips.
    fun syncTheme(isDark: Boolean) { if (map != null && !failed && isDark != dark) { dark = isDark; scope.launch { load(isDark) } } }

    // Store the heat data and push it into the style, if one is loaded.
    fun heat(data: HeatData?, on: Boolean) {
        heat = data; heatOn = on
        applyHeat()
    }
    private fun applyHeat() {
        // Without a style the data is only kept. load() applies it once the style lands.
        val st = style ?: return
        st.getSourceAs<GeoJsonSource>("heat")?.setGeoJson(MapStyles.heatGeoJson(heat, heatOn))
        st.getSourceAs<GeoJsonSource>("zone-names")?.setGeoJson(MapStyles.zonesGeoJson(heat, heatOn))
    }

    // Screen position of a coordinate; null until the map is ready.
    fun screen(lat: Double, lng: Double): PointF? = map?.takeIf { ready }?.projection?.toScreenLocation(LatLng(lat, lng))

    // Forget the user's pan so the next update re-fits.
    fun recenter() { userMoved = false; fitSig = "" }

    private var fitSig = ""

    // While following, ease to each new fix. Otherwise re-fit the camera whenever the set of offers
    // (or having a fix at all) changes, until the user pans the map.
    fun update(offers: List<Offer>, me: Pos?) {
        last = offers to me                     // first, so even an un-styled push is replayed on load
        val m = map ?: return
        if (!ready) return
        if (follow && me != null) {
            val prev = followAt
            // An unchanged fix returns early, so repeated pushes of the same position don't
            // restart the glide.
            if (prev != null && prev.lat == me.lat && prev.lng == me.lng) return
            val pos = CameraPosition.Builder().target(LatLng(me.lat, me.lng)).zoom(16.0).build()
            val ms = if (prev == null) 400 else 800          // settle-in on follow; a gentle glide per fix
            m.easeCamera(CameraUpdateFactory.newCameraPosition(pos), ms)
            // Clearing fitSig makes the first update after following ends refit. Setting fitted
            // makes that refit ease.
            followAt = me; fitSig = ""; fitted = true
            return
        }
        if (userMoved) return
        // The signature depends on order: offers 7 and 9 with a fix give "7,9|me", so the same
        // offers in another order count as a change and trigger a refit.
        val sig = offers.joinToString(",") { "${it.id}" } + (if (me != null) "|me" else "")
        if (sig == fitSig) return
        fitSig = sig
        // Pickups come before destinations, so the fallback centres on the first pickup when there
        // is one.
        val pts = offers.filter { it.pickupLat != null && it.pickupLng != null }
            .map { LatLng(it.pickupLat!!, it.pickupLng!!) }.toMutableList()
        offers.forEach { o -> if (o.destLat != null && o.destLng != null) pts.add(LatLng(o.destLat!!, o.destLng!!)) }
        if (me != null) pts.add(LatLng(me.lat, me.lng))   // own fix counts too
        // With no offers and no fix the camera stays put, and fitSig is already stored, so the
        // same empty push won't retry.
        if (pts.isEmpty()) return
        // The first fit snaps, later refits ease.
        val ms = if (fitted) 300 else 0
        val cam = if (pts.size == 1) CameraPosition.Builder().target(pts[0]).zoom(15.0).build()
                  else runCatching {
                      // Cap the zoom so a tight cluster isn't zoomed in too far.
                      val p = (48 * density).roundToInt()
                      val b = LatLngBounds.Builder().includes(pts).build()
                      // A null camera throws here and is caught below, as is any failure building
                      // the bounds. The fallback then centres on the first point at zoom 15.
                      val c = m.getCameraForLatLngBounds(b, intArrayOf(p, p, p, p))!!
                      CameraPosition.Builder().target(c.target).zoom(minOf(c.zoom, 16.0)).build()
                  }.getOrElse { CameraPosition.Builder().target(pts[0]).zoom(15.0).build() }
        val update = CameraUpdateFactory.newCameraPosition(cam)
        // A zero duration snaps with moveCamera.
        if (ms == 0) m.moveCamera(update) else m.easeCamera(update, ms)
        fitted = true
    }

    companion object {
        // MapLibre must be initialised once per process, before the first MapView is constructed.
        fun init(ctx: Context) { MapLibre.getInstance(ctx.applicationContext) }
    }
}

/**
 * OffersMap — the offers-screen map. A MapLibre engine + a Compose pin overlay.
 * The MapLibre MapView is hosted as a View via AndroidView (it is not a
 * composable itself); the pins are Compose UI that follow the camera by
 * projecting native screen coordinates.
 *
 * [dark] switches the map between its light and dark theme.
 */
@Composable
fun OffersMapView(ctl: OffersMap, dark: Boolean, offers: List<Offer>, pos: Pos?, shiftOn: Boolean, radarOn: Boolean = shiftOn, pinsOn: Boolean = true, offer: Offer? = null) {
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
    // With the pins off, the offer pins and route are hidden, but the worker dot still shows because
    // pos is passed unchanged.
    Pins(if (pinsOn) offers else emptyList(), pos, radarOn, if (offer != null && pinsOn) offer else null) { lat, lng ->
        ctl.screen(lat, lng)?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
    }
}

@Composable
fun Pins(offers: List<Offer>, pos: Pos?, radarOn: Boolean, offer: Offer? = null, project: (Double, Double) -> IntOffset?) {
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
                if (radarOn) Box(Modifier.at(pt, cx = 0.5f, cy = 0.5f).size(170.dp).background(C.brand.copy(alpha = 0.12f), CircleShape).border(BorderStroke(2.dp, C.brand), CircleShape))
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
