// Stand-in for MapLibre's Style (see stubs/org/maplibre/android/MapLibre.kt): built from style JSON;
// its "geojson" sources become GeoJsonSource objects that keep their data. Once the map is given a
// newer style, this one refuses its sources, as MapLibre's does.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source

class Style(val json: String) {
    val sources: Map<String, Source> = JSONObject(json).optJSONObject("sources")?.let { s ->
        s.keys().asSequence().associateWith { id ->
            val src = s.getJSONObject(id)
            if (src.optString("type") == "geojson") GeoJsonSource(id, src.opt("data")?.toString()) else Source(id)
        }
    } ?: emptyMap()

    internal var replaced = false

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? {
        check(!replaced) { "style $this was replaced by a newer one" }
        return sources[id] as? T
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        var json: String? = null; private set
        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }
}
