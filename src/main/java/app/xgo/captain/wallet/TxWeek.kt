/*
 * Builds one week of wallet transactions from JSON, turning each element of the "rows" array into
 * a TxRow.
 */
package app.xgo.captain.wallet

import org.json.JSONObject

data class TxWeek(val week: Int, val label: String, val rows: List<TxRow>, val hasMore: Boolean) {
    companion object {
        fun parse(o: JSONObject): TxWeek {
            val arr = o.optJSONArray("rows")
            // A missing "rows" array gives an empty list, but an element that is not an object
            // makes getJSONObject throw.
            val rows = if (arr == null) {
                emptyList()
            } else {
                (0 until arr.length()).map {
                    val r = arr.getJSONObject(it)
                    // Amounts are read as doubles and truncated toward zero, so 12.9 becomes 12; a
                    // missing amount reads as NaN, which toLong turns into 0.
                    TxRow(
                        amount = r.optDouble("amount").toLong(),
                        reason = r.optString("reason"),
                        balanceAfter = r.optDouble("balance_after").toLong(),
                        createdAt = r.optString("created_at"),
                        peerName = if (r.isNull("peer_name")) null else r.optString("peer_name").ifEmpty { null },
                        note = if (r.has("note") && !r.isNull("note")) r.optString("note").ifEmpty { null } else null,
                    )
                }
            }
            // A missing week or has_more falls back to 0 and false.
            return TxWeek(o.optInt("week"), o.optString("label"), rows, o.optBoolean("has_more"))
        }
    }
}
