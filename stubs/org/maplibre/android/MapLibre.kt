// Stand-in for MapLibre's Android SDK (its native renderer can't load on the JVM): only the members
// that map/ calls. It keeps the state it is given (style JSON, sources' GeoJSON, camera) and answers
// from it; it draws nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre = instance ?: MapLibre(context).also { instance = it }
    }
}
