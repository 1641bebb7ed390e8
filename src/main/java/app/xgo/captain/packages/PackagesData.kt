/*
 * Builds packages data from a JSON object, using defaults for missing fields instead of failing.
 */
package app.xgo.captain.packages

import org.json.JSONObject

data class PackagesData(
    val enabled: Boolean,
    val active: ActivePkg?,
    val packages: List<Pkg>,
) {
    companion object {
        /**
         * Numbers go through optDouble then toLong, so 12.9 becomes 12 and a missing field (NaN)
         * becomes 0. A JSON null or absent expires_at gives null, and an absent packages array
         * gives an empty list.
         */
        fun parse(o: JSONObject): PackagesData = PackagesData(
            o.optBoolean("enabled"),
            o.optJSONObject("active")?.let { a ->
                ActivePkg(
                    a.optString("name"),
                    a.optDouble("trips").toLong(),
                    a.optDouble("trips_left").toLong(),
                    if (a.isNull("expires_at")) null else a.optString("expires_at"),
                )
            },
            o.optJSONArray("packages")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    Pkg(
                        p.optLong("id"),
                        p.optString("name"),
                        p.optDouble("trips").toLong(),
                        p.optDouble("price").toLong(),
                    )
                }
            } ?: emptyList(),
        )
    }
}
