// Stand-in for MapLibre's MapLibreMap (see stubs/org/maplibre/android/MapLibre.kt): keeps the camera
// and the style it is given, tells the camera listeners of each move, and projects coordinates to
// the view with Web Mercator (512 px tiles at zoom 0, as MapLibre).
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    var style: Style? = null; private set
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()
    private val moving = mutableListOf<OnCameraMoveListener>()
    private val idle = mutableListOf<OnCameraIdleListener>()

    var cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).build()
        set(value) {
            field = value
            moveStarted.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) }
            moving.toList().forEach { it.onCameraMove() }
            idle.toList().forEach { it.onCameraIdle() }
        }

    val projection = Projection()

    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStarted += l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moving += l }
    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idle += l }

    fun setStyle(builder: Style.Builder, loaded: Style.OnStyleLoaded) {
        val s = Style(builder.json ?: "{}")
        style?.replaced = true
        style = s
        Handler(Looper.getMainLooper()).post { if (style === s) loaded.onStyleLoaded(s) }
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.position }
    /**
     * Both easeCamera forms ignore the duration: the camera jumps at once, and the move and idle
     * listeners run before the call returns, whereas MapLibre animates and calls idle only once
     * the animation ends.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) { cameraPosition = update.position }
    fun easeCamera(update: CameraUpdate, durationMs: Int, easingInterpolator: Boolean) { cameraPosition = update.position }

    /** The camera that shows the bounds inside the view less the padding; null while the view has no size. */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? {
        val w = view.width - padding[0] - padding[2]
        val h = view.height - padding[1] - padding[3]
        if (w <= 0 || h <= 0) return null
        val x0 = mercX(bounds.west); val x1 = mercX(bounds.east)
        val y0 = mercY(bounds.north); val y1 = mercY(bounds.south)
        val tile = TILE * view.resources.displayMetrics.density
        val zoom = log2(min(w / (tile * maxOf(x1 - x0, 1e-9)), h / (tile * maxOf(y1 - y0, 1e-9))))
        return CameraPosition.Builder().target(LatLng(latOf((y0 + y1) / 2), lngOf((x0 + x1) / 2))).zoom(zoom).build()
    }

    inner class Projection {
        /**
         * Tilt is ignored here, unlike MapLibre, whose projection takes the camera's tilt into
         * account; only target, zoom, bearing, padding and the view size shape the point.
         */
        fun toScreenLocation(p: LatLng): PointF {
            val cam = cameraPosition
            val c = cam.target ?: LatLng(0.0, 0.0)
            val scale = TILE * view.resources.displayMetrics.density * Math.pow(2.0, cam.zoom)
            val dx = (mercX(p.longitude) - mercX(c.longitude)) * scale
            val dy = (mercY(p.latitude) - mercY(c.latitude)) * scale
            val b = -cam.bearing * PI / 180
            val pad = cam.padding
            val cx = (view.width + pad[0] - pad[2]) / 2.0
            val cy = (view.height + pad[1] - pad[3]) / 2.0
            return PointF((cx + dx * cos(b) - dy * sin(b)).toFloat(), (cy + dx * sin(b) + dy * cos(b)).toFloat())
        }
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
        }
    }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }

    private companion object {
        const val TILE = 512.0
        fun mercX(lng: Double) = (lng + 180) / 360
        fun mercY(lat: Double) = (1 - ln(tan(PI / 4 + lat * PI / 360)) / PI) / 2
        fun lngOf(x: Double) = x * 360 - 180
        fun latOf(y: Double) = (2 * atan(exp((1 - 2 * y) * PI)) - PI / 2) * 180 / PI
    }
}

/** The map's gesture and ornament switches; kept, as nothing is drawn. */
class UiSettings {
    @set:JvmName("rotateGestures") var isRotateGesturesEnabled = true
    @set:JvmName("tiltGestures") var isTiltGesturesEnabled = true
    @set:JvmName("logo") var isLogoEnabled = true
    @set:JvmName("attribution") var isAttributionEnabled = true
    @set:JvmName("compass") var isCompassEnabled = true

    fun setRotateGesturesEnabled(on: Boolean) { isRotateGesturesEnabled = on }
    fun setTiltGesturesEnabled(on: Boolean) { isTiltGesturesEnabled = on }
    fun setLogoEnabled(on: Boolean) { isLogoEnabled = on }
    fun setCompassEnabled(on: Boolean) { isCompassEnabled = on }
}
