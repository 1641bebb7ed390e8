/*
 * Builds a fare breakdown from JSON only when it holds a positive discount and an original fare,
 * so a non-null result always carries a discount above zero.
 */
package app.xgo.captain.core

import org.json.JSONObject

data class FareSplit(
    val original: Long,
    val discount: Long,
    val label: String?,
    val pays: Long,
) {
    companion object {
        // Числовое поле как целое; нет ключа, null или не число — null.
        private fun JSONObject.n(key: String): Long? {
            if (!has(key) || isNull(key)) return null
            val d = optDouble(key)
            if (d.isNaN()) return null
            // The value is truncated toward zero, so 12.9 becomes 12.
            return d.toLong()
        }

        fun parse(o: JSONObject?): FareSplit? {
            if (o == null) return null
            val discount = o.n("discount_amount") ?: return null
            if (discount <= 0) return null
            val pays = o.n("fare_original") ?: return null
            return FareSplit(
                original = pays,
                discount = discount,
                label = if (o.has("discount_label") && !o.isNull("discount_label"))
                    o.optString("discount_label") else null,
                pays = o.n("customer_pays") ?: (pays - discount),
            )
        }
    }
}
