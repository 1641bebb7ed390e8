package app.xgo.captain.map

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * MapLibre style helpers for the live map: label boost for the vector styles,
 * the Google raster style and the heat-map sources/layers.
 */
object MapStyles {

    /** Local vector styles. */
    const val DAY_URL = "/app/js/vendor/map-style-day.json"
    const val DARK_URL = "/app/js/vendor/map-style-dark.json"

    private val MINZ = mapOf(
        "highway-name-major" to 11.0,
        "highway-name-minor" to 13.0,
        "highway-name-path" to 14.5,
    )

    /**
     * Scales by 1.3 and rounds to one decimal. For example, 12 becomes 15.6 and 11 becomes 14.3.
     */
    private fun scaleAndRound(x: Double): Double = Math.round(x * 1.3 * 10.0) / 10.0

    /** Scales a number, or the numeric stop outputs of an interpolate/step expression, by 1.3. */
    private fun scaleExpression(v: Any?): Any? {
        if (v is Number) return scaleAndRound(v.toDouble())
        if (v is JSONArray && v.length() > 0 && (v.opt(0) == "interpolate" || v.opt(0) == "step")) {
            // Outputs sit at even indexes from skip onward. For step, index 2 is the base output.
            // For interpolate, indexes 0 to 2 are the name, the type and the input, and index 3 is
            // the first stop.
            val skip = if (v.opt(0) == "step") 2 else 4
            val out = JSONArray()
            for (i in 0 until v.length()) {
                var x = v.opt(i)
                // Only plain numeric outputs are scaled. Stop inputs and nested expression outputs
                // are copied unchanged.
                if (i >= skip && i % 2 == 0 && x is Number) x = scaleAndRound(x.toDouble())
                out.put(x)
            }
            return out
        }
        // Strings, other expressions and null are returned as they are.
        return v
    }

    /**
     * Label boost for symbol layers with text: zoom gates for road names,
     * Arabic-first text, 1.3× text size and a 1.8 halo.
     * Shield / arrow layers keep their own text-field.
     */
    @Throws(JSONException::class)
    fun boost(st: JSONObject, dark: Boolean): JSONObject {
        val layers = st.optJSONArray("layers") ?: return st
        for (i in 0 until layers.length()) {
            val l = layers.getJSONObject(i)
            val lay = l.optJSONObject("layout")
            if (l.optString("type") != "symbol" || lay == null || !lay.has("text-field")) continue
            // Only the ids listed in MINZ get a minzoom, and it replaces any existing one.
            MINZ[l.optString("id")]?.let { l.put("minzoom", it) }
            // The match is on any substring of the id, so a layer like "road-shield-2" also keeps
            // its text-field.
            val keepText = l.optString("id").contains(Regex("shield|arrow"))
            if (!keepText) lay.put(
                "text-field",
                JSONArray("""["coalesce",["get","name:ar"],["get","name"]]"""),
            )
            // An absent or JSON-null text-size is left untouched.
            if (lay.has("text-size") && !lay.isNull("text-size")) {
                lay.put("text-size", scaleExpression(lay.get("text-size")))
            }
            // Creates paint when the layer has none, so the halo is always set.
            val paint = l.optJSONObject("paint") ?: JSONObject().also { l.put("paint", it) }
            paint.put("text-halo-color", if (dark) "#000000" else "#FFF")
                .put("text-halo-width", 1.8)
        }
        return st
    }

    /**
     * Google raster style: a coloured background with one raster source served from
     * `origin/app/gtile/<palette>/{z}/{x}/{y}`. Glyphs are taken from [base].
     */
    @Throws(JSONException::class)
    fun googleStyle(base: JSONObject, dark: Boolean, origin: String): JSONObject =
        JSONObject()
            .put("version", 8)
            .put("glyphs", base.opt("glyphs"))
            .put("sources", JSONObject().put("google", JSONObject()
                .put("type", "raster")
                .put("tiles", JSONArray().put("$origin/app/gtile/${if (dark) "dark" else "cream"}/{z}/{x}/{y}"))
                .put("tileSize", 256).put("maxzoom", 21)
                .put("attribution", "خرائط © Google")))
            .put("layers", JSONArray()
                .put(JSONObject("""{"id":"background","type":"background","paint":{"background-color":"${if (dark) "#242424" else "#F2EFE9"}"}}"""))
                .put(JSONObject("""{"id":"google","type":"raster","source":"google"}""")))

    /* ------------------------------------------------------------------
     * HEATMAP — hex cell fill/outline and zone-name labels.
     * ------------------------------------------------------------------ */

    /** Adds the heat and zone-name sources and layers to the style, below its first symbol layer. */
    fun withHeatLayers(st: JSONObject, dark: Boolean): JSONObject {
        // Throws JSONException when the style has no "sources" or no "layers" entry.
        val sources = st.getJSONObject("sources")
        // Both sources start empty. Their data comes from heatGeoJson and zonesGeoJson.
        sources.put("heat", JSONObject("""{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}"""))
        sources.put("zone-names", JSONObject("""{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}"""))
        val heat = """[
              {"id":"heat-fill","type":"fill","source":"heat","paint":{
                "fill-color":["case",["==",["get","n"],0],"#0EA5E9",["interpolate",["linear"],["get","w"],0,"#FACC15",0.5,"#F97316",1,"#DC2626"]],
                "fill-opacity":["case",["==",["get","n"],0],${if (dark) 0.2 else 0.14},["interpolate",["linear"],["get","w"],0,0.45,1,0.75]]}},
              {"id":"heat-line","type":"line","source":"heat","paint":{
                "line-color":["case",["==",["get","n"],0],"#0284C7","#B45309"],
                "line-width":["interpolate",["linear"],["zoom"],10,0.5,13,1.2,16,2.2],
                "line-opacity":["case",["==",["get","n"],0],0.55,0.85]}},
              {"id":"zone-label","type":"symbol","source":"zone-names","minzoom":12,"layout":{
                "text-field":["get","name"],"text-font":["Noto Sans Bold"],
                "text-size":["interpolate",["linear"],["zoom"],12,11,15,15],"text-max-width":8,"text-padding":4},
                "paint":{"text-color":"${if (dark) "#E0F2FE" else "#075985"}","text-halo-color":"${if (dark) "#000000" else "#FFF"}","text-halo-width":1.8}}
            ]""".let { JSONArray(it) }
        // Insert below the first symbol layer; append at the end if there is none.
        val layers = st.getJSONArray("layers")
        val firstSym = (0 until layers.length()).firstOrNull {
            layers.getJSONObject(it).optString("type") == "symbol"
        } ?: -1
        val newArr = JSONArray()
        for (i in 0 until layers.length()) {
            // Heat layers go just before the first symbol layer, so the style's labels draw over
            // the cells.
            if (i == firstSym) for (h in 0 until heat.length()) newArr.put(heat.get(h))
            newArr.put(layers.get(i))
        }
        // Appends the heat layers at the end when firstSym stayed -1.
        if (firstSym < 0) for (h in 0 until heat.length()) newArr.put(heat.get(h))
        st.put("layers", newArr)
        return st
    }

    /** Closed hex ring (7 points, corners at -30° + 60°·k) in lng/lat around a cell centre. */
    @Throws(JSONException::class)
    fun hexRing(lat: Double, lng: Double, d: HeatData): JSONArray {
        val ring = JSONArray()
        for (k in 0 until 7) {
            // k = 6 gives 330°, the same corner as k = 0, which closes the ring.
            val a = Math.toRadians(60.0 * k - 30)
            // GeoJSON order is lng, lat.
            ring.put(JSONArray()
                .put(lng + d.sizeM * cos(a) * d.degLng)
                .put(lat + d.sizeM * sin(a) * d.degLat))
        }
        return ring
    }

    /** Cell FeatureCollection; empty when the layer is OFF. Returns a GeoJSON string. */
    fun heatGeoJson(d: HeatData?, on: Boolean): String {
        val feats = JSONArray()
        // When the layer is off or d is null, an empty collection is returned, which clears the
        // cells on the map.
        if (on && d != null) for (c in d.cells) {
            feats.put(JSONObject()
                .put("type", "Feature")
                .put("properties", JSONObject()
                    .put("w", if (d.max != 0) c.n.toDouble() / d.max else 0.0)
                    .put("n", c.n))
                .put("geometry", JSONObject().put("type", "Polygon")
                    .put("coordinates", JSONArray().put(hexRing(c.lat, c.lng, d)))))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
    }

    /** Zone-name FeatureCollection (a point per zone); empty when the layer is OFF. JSON string. */
    fun zonesGeoJson(d: HeatData?, on: Boolean): String {
        val feats = JSONArray()
        // When the layer is off or d is null, an empty collection is returned.
        if (on && d != null) for (z in d.zones) {
            feats.put(JSONObject()
                .put("type", "Feature")
                .put("properties", JSONObject().put("name", z.name))
                .put("geometry", JSONObject().put("type", "Point")
                    .put("coordinates", JSONArray().put(z.lng).put(z.lat))))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
    }

    /* Hama (Syria) map centre. */
    val HAMA_LAT = 35.1318
    val HAMA_LNG = 36.7578
}
