package app.xgo.captain.ride

import app.xgo.captain.core.FareSplit
import org.json.JSONArray
import org.json.JSONObject

/** A ride receipt — the closing numbers of a finished ride. */
data class Receipt(
    val fare: Double?,
    val finalFare: Double?,
    val commission: Double?,
    val balanceAfter: Double?,
    val closedAt: String?,
    val texts: List<String>,
    /** Fare breakdown; when present its fields are written into the JSON. */
    val split: FareSplit? = null,
    val couponCredit: Double? = null,
) {
    /** Serialize to JSON; missing values are written as JSON null. */
    fun toJson(): JSONObject = JSONObject()
        .put("fare", fare ?: JSONObject.NULL)
        .put("final_fare", finalFare ?: JSONObject.NULL)
        .apply {
            // Without a split, the four breakdown keys are left out entirely rather than written
            // as null, unlike the other fields.
            split?.let {
                put("fare_original", it.original)
                put("discount_amount", it.discount)
                // A missing label becomes JSON null, so this key is present whenever a split is.
                put("discount_label", it.label ?: JSONObject.NULL)
                put("customer_pays", it.pays)
            }
        }
        .put("coupon_credit", couponCredit ?: JSONObject.NULL)
        .put("commission", commission ?: JSONObject.NULL)
        .put("balance_after", balanceAfter ?: JSONObject.NULL)
        .put("closed_at", closedAt ?: JSONObject.NULL)
        .put("texts", JSONArray(texts))
}
