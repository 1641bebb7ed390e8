package app.xgo.captain.ride

import app.xgo.captain.core.FareSplit
import app.xgo.captain.format.Fmt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, framework-free decision logic for the ride screen.
 */
object RideLogic {

    /** The ride lifecycle steps, in order, as (status, Arabic label). */
    val STEPS: List<Pair<String, String>> = listOf(
        "ASSIGNED" to "رايح للزبون",
        "ARRIVED" to "وصلت",
        "IN_RIDE" to "بلّشت المشوار",
        "DONE" to "خلص",
    )

    /**
     * Covers every backend status, including the non-step ones (NEW, DISPATCHING, CANCELLED,
     * EXPIRED).
     */
    private val STATUS_AR: Map<String, String> = mapOf(
        "NEW" to "جديد",
        "DISPATCHING" to "عم ندوّر على كابتن",
        "ASSIGNED" to "مُسند",
        "ARRIVED" to "وصل الكابتن",
        "IN_RIDE" to "بالطريق",
        "DONE" to "خلص",
        "CANCELLED" to "ملغى",
        "EXPIRED" to "انتهت المهلة",
    )

    /** Arabic label for a backend ride status, or "حالة غير معروفة" when unknown. */
    fun statusAr(code: String?): String = STATUS_AR[code ?: ""] ?: "حالة غير معروفة"

    /** Index into [STEPS] for the current status (-1 when it is not a step). */
    fun stepIndex(status: String): Int = STEPS.map { it.first }.indexOf(status)

    /** True when the ride carries a non-blank cancel reason. */
    fun containsCancelReason(reason: String?): Boolean = !reason.isNullOrBlank()

    /** True while the ride is in a post-assignment, not-yet-finished state. */
    fun active(status: String): Boolean = status in listOf("ASSIGNED", "ARRIVED", "IN_RIDE")

    /**
     * The primary transition button for a status:
     * - ASSIGNED  → ARRIVED "وصلت"
     * - ARRIVED   → START "بلّشت المشوار", or DONE "خلص المشوار" when [hasStart] is false
     * - IN_RIDE   → DONE "خلص المشوار"
     * - otherwise → null (terminal/unassigned states have no forward action)
     */
    fun primaryAction(status: String, hasStart: Boolean): Pair<RideAction, String>? = when (status) {
        "ASSIGNED" -> RideAction.ARRIVED to "وصلت"
        "ARRIVED" -> if (hasStart) RideAction.START to "بلّشت المشوار" else RideAction.DONE to "خلص المشوار"
        "IN_RIDE" -> RideAction.DONE to "خلص المشوار"
        else -> null
    }

    /**
     * The secondary "done" action: shown only while active AND the primary action
     * isn't already DONE (so ARRIVED without a start step shows no secondary button).
     */
    fun secondaryDone(status: String, hasStart: Boolean): Boolean =
        active(status) && primaryAction(status, hasStart)?.first != RideAction.DONE

    /**
     * Should we POST an approach update for this GPS reading? Throttled to at most
     * once a minute, OR immediately on movement ≥0.3 km (the first reading always sends).
     */
    fun approachDue(lastAt: Long?, lastPos: LatLng?, now: Long, pos: LatLng?): Boolean {
        // Without a position there is nothing to report, so nothing is sent even if the minute has
        // elapsed.
        if (pos == null) return false
        // No previous send counts as due. 60_000 ms is one minute.
        val timeDue = lastAt == null || lastPos == null || now - lastAt >= 60_000
        // Movement is only measured against a previous position. 0.3 km is 300 m.
        val moved = lastPos != null && Fmt.haversineKm(lastPos.lat, lastPos.lng, pos.lat, pos.lng) >= 0.3
        return timeDue || moved
    }

    /**
     * The nav-target point: pickup while ASSIGNED (heading to the zone), else the
     * dropoff. Null when that point is unknown.
     */
    fun navTarget(status: String, pickup: LatLng?, dest: LatLng?): LatLng? =
        if (status == "ASSIGNED") pickup else dest

    /**
     * The Google Maps directions deep-link for [status], as
     * `https://www.google.com/maps/dir/?api=1&destination=…&travelmode=driving&dir_action=navigate`.
     *
     * - **destination**: the dropoff; only while ASSIGNED with no dropoff known is it
     *   the pickup.
     * - **waypoint**: the pickup point, included only while ASSIGNED and both points
     *   are known.
     *
     * Returns null when there is no destination.
     */
    fun navUrl(status: String, pickup: LatLng?, dest: LatLng?): String? {
        // Locale.US forces a "." decimal separator whatever the device locale, e.g. 33.5, 35.5
        // becomes "33.500000,35.500000".
        fun LatLng.c() = String.format(java.util.Locale.US, "%.6f,%.6f", lat, lng)
        // While ASSIGNED with no dropoff, the pickup becomes the destination. In every other state
        // a missing dropoff returns null.
        val target = (if (status == "ASSIGNED" && dest == null) pickup else dest) ?: return null
        // The pickup is a waypoint only when it differs from the destination, so it is never
        // listed twice.
        val wp = if (status == "ASSIGNED" && pickup != null && dest != null) "&waypoints=${pickup.c()}" else ""
        return "https://www.google.com/maps/dir/?api=1&destination=${target.c()}$wp&travelmode=driving&dir_action=navigate"
    }

    /**
     * Is the no-GPS banner allowed to show? Only when [feature] is on and the GPS-fail
     * cap hasn't been reached; then when the fix was rejected or GPS has been failing
     * for at least 20 seconds.
     */
    fun noGpsVisible(
        feature: Boolean?,
        rejected: Boolean,
        gpsFailSince: Long?,
        now: Long,
        capReached: Boolean,
    ): Boolean {
        // A null feature flag counts as off.
        if (feature != true || capReached) return false
        // 20_000 ms is 20 seconds of continuous GPS failure.
        return rejected || (gpsFailSince != null && now - gpsFailSince >= 20_000)
    }

    /**
     * Build a [Receipt] from the raw inputs gathered at close time, or null when there is
     * nothing to show. Precedence: the [server] snapshot when present, else a lines-only
     * offline receipt when there are non-blank [texts], else null.
     */
    fun receiptFrom(server: JSONObject?, texts: List<String>): Receipt? {
        // Blank lines are dropped in both branches, so whitespace-only texts alone yield null.
        val filtered = texts.filter { it.isNotBlank() }
        return when {
            server != null -> Receipt(
                fare = receiptNum(server, "fare"),
                finalFare = receiptNum(server, "final_fare"),
                commission = receiptNum(server, "commission"),
                balanceAfter = receiptNum(server, "balance_after"),
                closedAt = server.opt("closed_at") as? String,
                texts = filtered,
                split = FareSplit.parse(server),
                couponCredit = receiptNum(server, "coupon_credit"),
            )
            // An offline receipt carries no amounts, so receiptNet returns null for it.
            filtered.isNotEmpty() -> Receipt(
                fare = null, finalFare = null, commission = null, balanceAfter = null,
                closedAt = null, texts = filtered,
            )
            else -> null
        }
    }

    /** Finite-double read of a receipt field; absorbs missing / NULL / NaN / overflow. */
    private fun receiptNum(obj: JSONObject, key: String): Double? {
        // A JSON null or a missing key both read as null rather than failing.
        if (!obj.has(key) || obj.isNull(key)) return null
        // Non-numeric values (such as numeric strings) and infinite or NaN values become null.
        return (obj.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }
    }

    /** JSON-backed convenience over [receiptFrom]: [o] is the server snapshot and
     *  its "texts" array the line list. */
    fun receiptFromJson(o: JSONObject): Receipt {
        // A missing "texts" array gives an empty line list.
        val texts = o.optJSONArray("texts") ?: JSONArray()
        val lines = (0 until texts.length()).map { texts.optString(it) }
        // Never null here, because o is passed as the server snapshot.
        return receiptFrom(o, lines)!!
    }

    /**
     * The net-to-captain takeaway: the split's `pays` when there is a split, else
     * `final_fare`/`fare`, minus the commission, plus any coupon credit.
     * Null when the receipt has no fare or commission to compute it from.
     */
    fun receiptNet(r: Receipt): Double? {
        // The split's pays wins over final_fare, which wins over fare. Example: pays 20,
        // commission 3, coupon credit 2 gives a net of 19.
        val payTaken = r.split?.pays?.toDouble() ?: r.finalFare ?: r.fare ?: return null
        val commission = r.commission ?: return null
        return payTaken - commission + (r.couponCredit ?: 0.0)
    }
}
