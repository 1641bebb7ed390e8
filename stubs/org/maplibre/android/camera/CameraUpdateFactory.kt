// Stand-in for MapLibre's CameraUpdateFactory (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
