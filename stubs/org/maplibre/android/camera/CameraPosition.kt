// Stand-in for MapLibre's CameraPosition (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double, val padding: DoubleArray) {
    class Builder() {
        /**
         * Unset fields start at 0 and padding at four zeros here, whereas MapLibre's builder
         * starts them at -1 and null.
         */
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding = DoubleArray(4)

        constructor(from: CameraPosition) : this() {
            target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing; padding = from.padding.copyOf()
        }

        fun target(t: LatLng?): Builder = apply { target = t }
        fun zoom(z: Double): Builder = apply { zoom = z }
        fun tilt(t: Double): Builder = apply { tilt = t }
        fun bearing(b: Double): Builder = apply { bearing = b }
        fun padding(left: Double, top: Double, right: Double, bottom: Double): Builder = apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}
