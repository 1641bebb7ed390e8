/*
 * Turns one heat-grid JSON response into a HeatData, mapping each cells entry to a HeatCell and
 * each zones entry to a HeatZone, in array order.
 */
package app.xgo.captain.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * Heat grid payload: cells plus a zones reference, parsed from a
 * single response.
 */
data class HeatData(
    val sizeM: Double,
    val degLat: Double,
    val degLng: Double,
    val max: Int,
    val cells: List<HeatCell>,
    val zones: List<HeatZone>,
    val total: Long,
) {
    companion object {
        fun parse(o: JSONObject): HeatData {
            // A missing or non-array cells or zones value becomes an empty array, so that list
            // comes out empty instead of failing.
            val cells = o.optJSONArray("cells") ?: JSONArray()
            val zones = o.optJSONArray("zones") ?: JSONArray()
            // Without a deg object, degLat and degLng read as NaN, as optDouble gives for absent
            // keys.
            val deg = o.optJSONObject("deg") ?: JSONObject()
            return HeatData(
                sizeM = o.optDouble("size_m"),
                degLat = deg.optDouble("lat"),
                degLng = deg.optDouble("lng"),
                max = o.optInt("max"),
                cells = (0 until cells.length()).map { i ->
                    val c = cells.getJSONObject(i)
                    // getJSONObject throws if an element is not an object.
                    HeatCell(c.optDouble("lat"), c.optDouble("lng"), c.optInt("n"))
                },
                zones = (0 until zones.length()).map { i ->
                    val z = zones.getJSONObject(i)
                    HeatZone(z.optDouble("lat"), z.optDouble("lng"), z.optString("name"))
                },
                total = o.optLong("total"),
            )
        }
    }
}
