/*
 * Turns the data objects from the two menu endpoints into TiersData and ContactData, using
 * defaults or null for missing keys. MenuPages passes these functions to load as the parse step,
 * so any exception thrown here becomes an Error state there.
 */
package app.xgo.captain.account

import org.json.JSONObject

/** Pure JSONObject → types. */
internal object MenuParse {
    // null when the key is missing, JSON null or blank
    private fun JSONObject.ns(k: String) = if (has(k) && !isNull(k)) optString(k).takeIf(String::isNotBlank) else null

    /**
     * A missing tiers array gives an empty list. In each row, missing keys become 0, an empty name
     * or the default colour. org.json's isNull is true for both a missing key and JSON null, so
     * either leaves officePct null. A non-object element makes getJSONObject throw. Sorting puts
     * rides 50, 200, 100 in the order 200, 100, 50.
     */
    fun tiers(o: JSONObject): TiersData {
        val a = o.optJSONArray("tiers")
        val list = if (a == null) emptyList() else (0 until a.length()).map { i ->
            a.getJSONObject(i).run {
                TierRow(
                    optLong("id"), optString("name"), optString("color", "#D4AF37"),
                    optInt("monthly_rides"), if (isNull("office_pct")) null else optDouble("office_pct"),
                )
            }
        }.sortedByDescending { it.monthlyRides } // highest tier first
        // Either object may be absent. A current object without an id still gives currentId 0, not
        // null. A missing next object makes both nextName and ridesLeft null, which hides the
        // progress bar.
        val cur = o.optJSONObject("current")
        val next = o.optJSONObject("next")
        // With no current object, currentId is null and manual is false.
        return TiersData(
            enabled = o.optBoolean("enabled", true),
            tiers = list,
            currentId = cur?.optLong("id"),
            manual = cur?.optBoolean("manual") == true,
            monthRides = o.optInt("month_rides"),
            lastMonthRides = o.optInt("last_month_rides"),
            nextName = next?.ns("name"),
            ridesLeft = next?.let { if (it.isNull("rides_left")) null else it.optInt("rides_left") },
        )
    }

    /**
     * Every field goes through ns, so a blank string is stored as null. ContactBody and the about
     * sheet then treat that field as absent.
     */
    fun contact(o: JSONObject): ContactData = ContactData(
        phone = o.ns("phone"), whatsapp = o.ns("whatsapp"), agencyName = o.ns("agency_name"),
        agencyPhone = o.ns("agency_phone"), email = o.ns("email"), about = o.ns("about"),
    )
}
