// Stand-in for MapLibre's sources (see stubs/org/maplibre/android/MapLibre.kt): a source keeps the
// GeoJSON it is given.
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String, json: String?) : Source(id) {
    var geoJson: String? = json; private set
    fun setGeoJson(json: String) { geoJson = json }
}
