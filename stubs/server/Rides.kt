// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// Offers, the ride from acceptance to its receipt, the ride history and the heat map.
package xgo.standin

import kotlin.math.cos
import kotlin.math.floor
import org.json.JSONObject

internal fun StandIn.rideJson(r: Ride, c: Captain): JSONObject {
    val mine = r.captainId == c.id
    val o = r.split(obj("id" to r.id, "pay_method" to "cash", "status" to r.status, "from_text" to r.fromText,
        "to_text" to r.toText, "price" to r.price, "final_price" to r.price.takeIf { r.status == "DONE" },
        "distance_km" to r.km(), "notes" to r.notes, "created_at" to ts(r.createdAt), "pickup" to r.pickup.json(),
        "dest" to r.dest?.json(), "pickup_is_gps" to true, "mine" to mine,
        "client_phone" to customers.firstOrNull { it.id == r.customerId }?.phone?.takeIf { mine && r.status in ACTIVE },
        "can_accept" to (r.status == "DISPATCHING" && r.id !in c.hidden), "cancel_reason" to r.cancelReason,
        "cancelled_by" to r.cancelledBy, "route_points" to r.route()?.let { rt -> arr(rt.points.map { it.json() }) },
        "receipt" to r.receipt?.takeIf { mine }, "customer_rated" to (r.stars != null)))
    val from = c.pos
    val target = if (r.status == "ASSIGNED") r.pickup else r.dest
    if (mine && r.status in ACTIVE && from != null && target != null) {
        val a = Route.of(from, target, "")
        o.put("approach_points", arr(a.points.map { it.json() })).put("approach_meters", Math.round(a.meters)).put("approach_seconds", a.seconds)
    }
    return o
}

/** The caller's own active ride [id], else wrong_ride (another ride is active) or no_ride. */
private fun StandIn.myRide(c: Call): Ride {
    val r = rides[c.id()]
    if (r != null && r.captainId == c.me.id && r.status in ACTIVE) return r
    if (activeRide(c.me) != null) fail(409, "wrong_ride")
    fail(409, "no_ride")
}

private fun StandIn.close(c: Captain, r: Ride, noGps: Boolean): JSONObject {
    val now = now()
    val pkg = activePkg(c)
    val commission = if (pkg != null) { pkg.left--; 0L } else Math.round(r.price * c.commissionPct / 100.0)
    if (commission > 0) addTx(c, -commission, "commission", note = "مشوار #${r.id}")
    if (r.discount > 0) addTx(c, r.discount, "coupon", note = "مشوار #${r.id}")
    r.status = "DONE"; r.closedAt = now; r.commission = commission
    r.receipt = r.split(obj("fare" to r.price, "final_fare" to r.price, "commission" to commission, "balance_after" to c.balance,
        "closed_at" to ts(now), "coupon_credit" to r.discount, "no_gps" to noGps))
    val texts = listOf("قبضت من الزبون ${money(r.price - r.discount)}",
        if (pkg != null) "بلا عمولة — من باقتك (بقيلك ${pkg.left})" else "العمولة ${money(commission)}",
        "رصيدك هلق ${money(c.balance)}")
    return obj("ok" to true, "texts" to arr(texts), "receipt" to r.receipt, "ride" to rideJson(r, c))
}

internal fun StandIn.rideRoutes() {
    on("POST", "/captain/ride/{id}/accept") {
        val c = me; val r = rides[id()] ?: fail(404, "ride_gone")
        if (r.captainId == c.id && r.status in ACTIVE) return@on obj("ok" to true, "ride" to rideJson(r, c))
        when {
            r.captainId != null && r.captainId != c.id && r.status != "CANCELLED" -> fail(409, "lost")
            r.status == "EXPIRED" -> fail(410, "offer_expired")
            r.status != "DISPATCHING" || r.id in c.hidden -> fail(410, "ride_gone")
            c.ban != null || c.status != "active" -> fail(403, "banned")
            c.shift == null -> fail(409, "no_shift")
            activeRide(c) != null -> fail(409, "driver_busy")
            c.balance <= -debtLimit -> fail(402, "wallet_status")
            body.optDouble("slide_ms", 0.0) < config.optDouble("slide_ms", 0.0) -> fail(400, "slide_too_fast")
        }
        r.status = "ASSIGNED"; r.captainId = c.id
        obj("ok" to true, "ride" to rideJson(r, c))
    }
    on("POST", "/captain/ride/{id}/decline") {
        val r = rides[id()]
        if (r == null || r.status != "DISPATCHING" || r.id in me.hidden) fail(410, "ride_gone")
        me.hidden += r.id
        val pen = config.optLong("decline_penalty", 0)
        if (pen > 0) addTx(me, -pen, "decline_penalty", note = "طلب #${r.id}")
        obj("ok" to true, "penalty" to pen, "balance" to me.balance)
    }
    on("POST", "/captain/ride/{id}/pass") { me.hidden += id(); obj("ok" to true) }

    on("GET", "/captain/ride/{id}") {
        val r = rides[id()]?.takeIf { it.captainId == null || it.captainId == me.id } ?: fail(404, "ride_gone")
        obj("ride" to rideJson(r, me))
    }
    on("GET", "/captain/ride/{id}/approach") {
        val r = myRide(this)
        val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
        val from = if (lat != null && lng != null) Pt(lat, lng) else fail(400, "needs_gps")
        me.pos = from
        val target = if (r.status == "ASSIGNED") r.pickup else r.dest
        val end = if (r.status == "ASSIGNED") "وصلت عند الزبون" else "وصلت لوجهة الزبون"
        obj("approach" to (target?.let { Route.of(from, it, end).json(q["nav"] == "1") } ?: JSONObject.NULL))
    }
    on("POST", "/captain/ride/{id}/arrived") {
        val r = myRide(this)
        if (r.status != "ASSIGNED") return@on obj("ok" to true, "ride" to rideJson(r, me))
        val p = pos() ?: fail(400, "needs_gps")
        me.pos = p
        val d = distM(p, r.pickup)
        if (d > 500) fail(409, "far", null, obj("meters" to Math.round(d)))
        r.status = "ARRIVED"
        obj("ok" to true, "text" to "سجّلنا وصولك — الزبون وصلته رسالة", "ride" to rideJson(r, me))
    }
    on("POST", "/captain/ride/{id}/start") {
        val r = myRide(this)
        if (r.status == "ASSIGNED") fail(409, "not_arrived")
        me.pos = pos() ?: fail(400, "needs_gps")
        r.status = "IN_RIDE"
        obj("ok" to true, "text" to "بلّشت المشوار — الله معك", "ride" to rideJson(r, me))
    }
    on("POST", "/captain/ride/{id}/(?:done|complete)") {
        val r = myRide(this)
        if (r.status == "ASSIGNED") fail(409, "not_arrived")
        val noGps = body.optBoolean("no_gps")
        if (noGps) {
            if (features["done_without_gps"] != true) fail(403, "no_gps_disabled")
            val day = syDate(now())
            val n = me.noGps[day] ?: 0
            if (n >= noGpsDailyCap) fail(429, "no_gps_daily_cap")
            me.noGps[day] = n + 1
        } else me.pos = pos() ?: fail(400, "needs_gps")
        close(me, r, noGps)
    }
    on("POST", "/captain/ride/{id}/cancel") {
        val r = myRide(this)
        if (r.status == "IN_RIDE") fail(409, "wrong_ride", "المشوار بلّش — خلّصه أو احكي مع الإدارة")
        pos()?.let { me.pos = it }
        r.status = "DISPATCHING"; r.captainId = null; r.expiresAt = now() + offerSeconds() * 1000
        me.hidden += r.id
        obj("ok" to true)
    }
    on("POST", "/captain/ride/{id}/sos") {
        val r = rides[id()]?.takeIf { it.captainId == me.id } ?: fail(409, "no_ride")
        me.sos += obj("ride_id" to r.id, "lat" to pos()?.lat, "lng" to pos()?.lng, "at" to ts(now()))
        obj("ok" to true, "call" to sosCall)
    }
    on("POST", "/captain/ride/{id}/rate-customer") {
        val r = rides[id()]?.takeIf { it.captainId == me.id && it.status == "DONE" } ?: fail(409, "wrong_ride")
        val stars = body.optInt("stars")
        if (stars !in 1..5) fail(400, "invalid_stars", "التقييم من نجمة لخمس نجوم")
        if (r.stars != null) fail(409, "already_rated", "قيّمت هالزبون من قبل")
        r.stars = stars; r.rateNote = body.optString("note").takeIf { it.isNotBlank() }
        obj("ok" to true)
    }
    on("GET", "/captain/rides") {
        val (w, from, to) = week(q)
        fun at(r: Ride) = r.closedAt ?: r.createdAt
        val mine = rides.values.filter { it.captainId == me.id }
        val rows = mine.filter { at(it) in from until to }.sortedByDescending { at(it) }.map { r ->
            obj("id" to r.id, "from_text" to r.fromText, "to_text" to r.toText, "price" to r.price,
                "final_price" to r.price.takeIf { r.status == "DONE" }, "commission" to r.commission, "status" to r.status,
                "closed_at" to r.closedAt?.let { ts(it) }, "created_at" to ts(r.createdAt))
        }
        obj("week" to w, "label" to weekLabel(from, to), "has_more" to mine.any { at(it) < from }, "rows" to arr(rows))
    }

    on("GET", "/captain/heat") {
        val size = 400.0
        val dLat = 1 / 111_320.0; val dLng = 1 / (111_320.0 * cos(Math.toRadians(33.51)))
        val stepLat = 2 * size * dLat; val stepLng = 2 * size * dLng
        val open = rides.values.filter { it.status == "DISPATCHING" }
        val cells = open.groupBy { floor(it.pickup.lat / stepLat) to floor(it.pickup.lng / stepLng) }
            .map { (k, v) -> obj("lat" to (k.first + 0.5) * stepLat, "lng" to (k.second + 0.5) * stepLng, "n" to v.size) }
        obj("size_m" to size, "deg" to obj("lat" to dLat, "lng" to dLng), "max" to (cells.maxOfOrNull { it.getInt("n") } ?: 0),
            "cells" to arr(cells), "zones" to arr(zones.map { obj("lat" to it.at.lat, "lng" to it.at.lng, "name" to it.name) }),
            "total" to open.size)
    }
}
