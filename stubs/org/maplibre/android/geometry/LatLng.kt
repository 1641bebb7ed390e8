// Stand-in for MapLibre's LatLng (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
