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
