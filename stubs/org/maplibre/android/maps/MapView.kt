// Stand-in for MapLibre's MapView (see stubs/org/maplibre/android/MapLibre.kt): a plain view that
// hands out one MapLibreMap, on the main looper as the real one does once it is ready.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val main = Handler(Looper.getMainLooper())
    var destroyed = false; private set

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }

    fun getMapAsync(callback: OnMapReadyCallback) { main.post { if (!destroyed) callback.onMapReady(map) } }
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }
