/*
 * Represents one ride as the server describes it and builds it from a JSON object. parse reads
 * most keys through small helpers that turn a missing key or JSON null into Kotlin null. id,
 * status and createdAt instead fall back to org.json's opt defaults. Coordinates come from nested
 * objects with lat and lng keys, and point lists from arrays of such objects. The fare split is
 * left to FareSplit.parse, which receives the whole object.
 */
package app.xgo.captain.ride

import app.xgo.captain.core.FareSplit

import org.json.JSONArray
import org.json.JSONObject

/** Ride details as sent by the server. Nullable fields are null when the key is missing or JSON null. */
data class RideDetail(
    val id: Long,
    val payMethod: String?,
    val status: String,
    val fromText: String?,
    val toText: String?,
    val price: Long?,
    val finalPrice: Long?,
    val distanceKm: Double?,
    val notes: String?,
    val createdAt: String,
    val pickup: LatLng?,
    val dest: LatLng?,
    val pickupIsGps: Boolean?,
    val clientPhone: String?,
    val mine: Boolean?,
    val canAccept: Boolean?,
    val cancelReason: String?,
    val cancelledBy: String?,
    val routePoints: List<LatLng>?,
    val approachPoints: List<LatLng>?,
    val approachMeters: Double?,
    val approachSeconds: Double?,
    val receipt: JSONObject?,
    val customerRated: Boolean? = null,
    val fare: FareSplit? = null,
) {
    companion object {
        /**
         * A present non-string value, such as a number, comes back from optString as its text form
         * rather than null.
         */
        private fun JSONObject.optStringOrNull(k: String) =
            if (!has(k) || isNull(k)) null else optString(k)
        /**
         * optDouble yields NaN for a value it cannot read as a number, so "price": "abc" becomes
         * null rather than NaN.
         */
        private fun JSONObject.optDoubleOrNull(k: String) =
            if (!has(k) || isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }
        /**
         * A present value that optBoolean cannot read as a boolean becomes false, not null.
         */
        private fun JSONObject.optBooleanOrNull(k: String) =
            if (!has(k) || isNull(k)) null else optBoolean(k)

        /**
         * A missing lat or lng gives a NaN coordinate rather than a null LatLng; only an absent or
         * non-object container gives null.
         */
        private fun parseLatLng(o: JSONObject?) = o?.let { LatLng(it.optDouble("lat"), it.optDouble("lng")) }

        /**
         * A null array gives null and an empty array gives an empty list. Any element that is not
         * an object makes getJSONObject throw, which fails the whole parse.
         */
        fun pts(a: JSONArray?): List<LatLng>? = a?.let {
            (0 until it.length()).map { i -> LatLng(it.getJSONObject(i).optDouble("lat"), it.getJSONObject(i).optDouble("lng")) }
        }

        /**
         * price and finalPrice are read as doubles and truncated by toLong, so 12.9 becomes 12.
         */
        fun parse(o: JSONObject): RideDetail = RideDetail(
            id = o.optLong("id"),
            payMethod = o.optStringOrNull("pay_method"),
            status = o.optString("status"),
            fromText = o.optStringOrNull("from_text"),
            toText = o.optStringOrNull("to_text"),
            price = o.optDoubleOrNull("price")?.toLong(),
            finalPrice = o.optDoubleOrNull("final_price")?.toLong(),
            distanceKm = o.optDoubleOrNull("distance_km"),
            notes = o.optStringOrNull("notes"),
            createdAt = o.optString("created_at"),
            pickup = parseLatLng(o.optJSONObject("pickup")),
            dest = parseLatLng(o.optJSONObject("dest")),
            pickupIsGps = o.optBooleanOrNull("pickup_is_gps"),
            clientPhone = o.optStringOrNull("client_phone"),
            mine = o.optBooleanOrNull("mine"),
            canAccept = o.optBooleanOrNull("can_accept"),
            cancelReason = o.optStringOrNull("cancel_reason"),
            cancelledBy = o.optStringOrNull("cancelled_by"),
            routePoints = pts(o.optJSONArray("route_points")),
            approachPoints = pts(o.optJSONArray("approach_points")),
            approachMeters = o.optDoubleOrNull("approach_meters"),
            approachSeconds = o.optDoubleOrNull("approach_seconds"),
            receipt = o.optJSONObject("receipt"),
            customerRated = o.optBooleanOrNull("customer_rated"),
            fare = FareSplit.parse(o),
        )
    }
}
