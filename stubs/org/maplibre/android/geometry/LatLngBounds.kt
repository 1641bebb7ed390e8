// Stand-in for MapLibre's LatLngBounds (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points.addAll(latLngs) }

        fun build(): LatLngBounds {
            // Fewer than two points throw IllegalArgumentException here, whereas MapLibre throws
            // its InvalidLatLngBoundsException.
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(points.minOf { it.latitude }, points.minOf { it.longitude },
                points.maxOf { it.latitude }, points.maxOf { it.longitude })
        }
    }
}
