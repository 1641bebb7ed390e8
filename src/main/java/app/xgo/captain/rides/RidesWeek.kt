/*
 * Turns a JSON week object into a RidesWeek, mapping each element of its rows array to a RideRow
 * through two private readers that treat absent or null keys as null.
 */
package app.xgo.captain.rides

import app.xgo.captain.format.Fmt
import org.json.JSONObject

/**
 * One week of ride history (rows/week/label/has_more).
 */

data class RidesWeek(
    val week: Int,
    val label: String?,
    val rows: List<RideRow>,
    val hasMore: Boolean,
) {
    companion object {
        // Missing, null or NaN values read as null.
        private fun JSONObject.readLongOrNull(key: String): Long? {
            if (!has(key) || isNull(key)) return null
            val d = optDouble(key)
            // Reading as a double and then truncating means 12.9 becomes 12.
            return if (d.isNaN()) null else d.toLong()
        }

        private fun JSONObject.readStringOrNull(key: String): String? {
            if (!has(key) || isNull(key)) return null
            return optString(key)
        }

        fun parse(o: JSONObject): RidesWeek {
            // A missing rows array gives an empty list, but a non-object element makes
            // getJSONObject throw and aborts the whole parse.
            val rows = o.optJSONArray("rows")?.let { a ->
                (0 until a.length()).map { i ->
                    val r = a.getJSONObject(i)
                    // The fare is the first present key of final_price, fare and price. The time
                    // is taken from closed_at, then done_at, then created_at, and null is passed
                    // when none is present.
                    RideRow(
                        id = r.optLong("id"),
                        fromText = r.readStringOrNull("from_text"),
                        toText = r.readStringOrNull("to_text"),
                        fare = r.readLongOrNull("final_price")
                            ?: r.readLongOrNull("fare")
                            ?: r.readLongOrNull("price"),
                        commission = r.readLongOrNull("commission"),
                        stars = r.readLongOrNull("stars")?.toInt(),
                        status = r.optString("status"),
                        at = Fmt.parseServerTime(
                            r.readStringOrNull("closed_at")
                                ?: r.readStringOrNull("done_at")
                                ?: r.readStringOrNull("created_at"),
                        ),
                    )
                }
            } ?: emptyList()
            // If week or has_more is absent, it defaults to 0 or false.
            return RidesWeek(
                week = o.optInt("week"),
                label = o.readStringOrNull("label"),
                rows = rows,
                hasMore = o.optBoolean("has_more"),
            )
        }
    }
}
