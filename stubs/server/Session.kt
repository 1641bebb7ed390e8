// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// The seeded world, login by OTP, the session (me, status, feed) and the shift.
package xgo.standin

import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

internal fun StandIn.seed() {
    val now = now()
    zones = listOf(Zone("ساحة الأمويين", Pt(33.5138, 36.2765)), Zone("المزة", Pt(33.5007, 36.2478)),
        Zone("باب توما", Pt(33.5127, 36.3187)), Zone("الميدان", Pt(33.4950, 36.2990)),
        Zone("المالكي", Pt(33.5200, 36.2820)), Zone("جرمانا", Pt(33.4870, 36.3450)))
    tiers = listOf(Tier(1, "برونزي", "#CD7F32", 0, 12.0), Tier(2, "فضي", "#C0C0C0", 40, 10.0), Tier(3, "ذهبي", "#D4AF37", 100, 8.0))
    packages = listOf(Pkg(1, "باقة ١٠ مشاوير", 10, 12_000), Pkg(2, "باقة ٣٠ مشوار", 30, 30_000))
    contests = listOf(
        Contest(1, "تحدي الشهر", "gift", 60, "شحن ٢٥٬٠٠٠ ل.س", monthStart(now), monthStart(now, -1)),
        Contest(2, "مشاوير الأسبوع", "pct", 15, "عمولة أقل ٢٪ الأسبوع الجاي", weekStart(now, 0), weekStart(now, 0) + 7 * DAY))
    val today = syDate(now)
    docs = listOf(Doc("id_card", listOf("front", "back"), null), Doc("driving_license", listOf("front", "back"), today.minusDays(20)),
        Doc("vehicle_license", listOf("front"), today.plusMonths(7)), Doc("insurance", listOf("front"), today.plusMonths(2)))
    val car = Service(1, "سيارة عادية", 4, true)
    captains += Captain(1, "محمد الحلبي", "963912345678", "كيا ريو", "أبيض", "دمشق ٥٠٨٢٣١", 10.0,
        listOf(car, Service(2, "توصيل طرود", null, false)))
    captains += Captain(2, "سامر الخطيب", "963998765432", "هيونداي أفانتي", "فضي", "دمشق ٧١٤٤٠٢", 12.0, listOf(car))
    for ((c, amount) in captains.zip(listOf(50_000L, 20_000L))) {
        c.deposited = amount
        c.tx += Tx(amount, "deposit", amount, now - 3 * DAY, null, null); c.balance = amount
        c.notes += Note(nextId(), "welcome", "أهلا فيك", "أهلا ${c.name} — بلّش الوردية لتوصلك الطلبات.", now - 3 * DAY)
    }
    customers += Customer(1, "ليلى حداد", "963933111222", false, "XGO1.1.${token(12, ALNUM)}", 8_000, 14)
    customers += Customer(2, "ضيف", null, true, "XGO1U.2.${token(12, ALNUM)}", 0, 1)
    shops += Shop(7, "محل أبو سمير للموبايلات", "المزة — الشيخ سعد", "XGOS1.7.1.${token(12, ALNUM)}", 500_000)
}

internal const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun StandIn.stateOf(ch: Challenge) = if (ch.state in setOf("pending", "mismatch", "unknown") && now() >= ch.expiresAt) "expired" else ch.state

internal fun StandIn.sessionRoutes() {
    on("POST", "/captain/otp/request", anon = true) {
        val phone = normPhone(body.optString("phone")) ?: fail(400, "invalid_phone")
        val id = hex(12); val exp = now() + 600_000
        if (body.optString("delivery") == "inbound" && waInbound) {
            val code = "XGO-" + token(6)
            val text = "بدي أدخل على حسابي — $code"
            challenges[id] = Challenge(id, phone, "inbound", code, text, exp)
            obj("ok" to true, "challenge_id" to id, "delivery" to "inbound", "expires_in" to 600,
                "inbound" to obj("text" to text, "wa_number" to waNumber,
                    "link" to "https://wa.me/$waNumber?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")))
        } else {
            val sent = sends.getOrPut(phone) { mutableListOf() }
            sent.removeAll { now() - it >= 600_000 }
            if (sent.size >= 5) fail(429, "rate_limited")
            sent += now()
            val code = (1..6).joinToString("") { rnd.nextInt(10).toString() }
            challenges[id] = Challenge(id, phone, "outbound", code, null, exp)
            send(phone, "كود الدخول: $code — صالح 10 دقايق، لا تعطيه لحدا")
            obj("ok" to true, "challenge_id" to id, "delivery" to "outbound", "expires_in" to 600)
        }
    }
    on("POST", "/captain/otp/status", anon = true) {
        obj("state" to (challenges[body.optString("challenge_id")]?.let { stateOf(it) } ?: "expired"))
    }
    on("POST", "/captain/otp/verify", anon = true) {
        val phone = normPhone(body.optString("phone")) ?: fail(400, "invalid_phone")
        val cap = captains.firstOrNull { it.phone == phone } ?: fail(404, "not_registered")
        val cid = body.optString("challenge_id")
        val ch = (if (cid.isNotEmpty()) challenges[cid]
            else challenges.values.filter { it.phone == phone && it.delivery == "outbound" }.maxByOrNull { it.expiresAt })
            ?.takeIf { it.phone == phone } ?: fail(400, "no_code", "ما في كود مطلوب لهالرقم — اطلب كود جديد")
        when (stateOf(ch)) {
            "expired" -> fail(410, "expired", "انتهت صلاحية الكود — اطلب كود جديد")
            "done" -> fail(400, "no_code", "هالكود انستعمل — اطلب كود جديد")
        }
        if (body.optBoolean("inbound")) {
            if (ch.delivery != "inbound" || ch.state != "verified") fail(400, "no_code", "لسا ما وصلتنا رسالتك على واتساب")
        } else {
            if (ch.delivery != "outbound") fail(400, "no_code", "ما في كود مبعوت لهالطلب")
            if (ch.tries >= 5) fail(429, "too_many_tries")
            if (body.optString("code") != ch.code) {
                ch.tries++
                if (ch.tries >= 5) fail(429, "too_many_tries")
                fail(400, "wrong_code", null, obj("tries_left" to 5 - ch.tries))
            }
        }
        ch.state = "done"
        val t = hex(24); tokens[t] = cap.id
        obj("ok" to true, "token" to t)
    }
    on("POST", "/captain/auth/logout", anon = true) {
        headers.getFirst("authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens.remove(it) }
        obj("ok" to true)
    }

    on("GET", "/captain/me") {
        if (!serviceOn) fail(404, "not_found")
        obj("driver" to driverJson(me), "wallet" to walletJson(me), "ban" to banJson(me), "shift" to shiftJson(me),
            "config" to config, "packages_enabled" to config.optBoolean("packages_enabled"), "today" to todayJson(me),
            "features" to JSONObject(features as Map<*, *>), "sos_call" to sosCall, "topup_bonus_pct" to topupBonusPct)
    }
    on("GET", "/captain/status") {
        obj("wallet" to walletJson(me), "shift" to shiftJson(me), "today" to todayJson(me), "ban" to banJson(me))
    }
    on("GET", "/captain/feed") {
        val c = me
        val reason = when {
            c.ban != null -> "banned"; c.status != "active" -> "stopped"; c.shift == null -> "no_shift"; else -> null
        }
        val offers = if (reason != null) emptyList() else rides.values.filter { it.status == "DISPATCHING" && it.id !in c.hidden }
        val o = obj("offers" to arr(offers.map { offerJson(it) }), "active" to activeRide(c)?.let { offerJson(it) },
            "reason" to reason, "wallet" to walletJson(c), "shift" to shiftJson(c), "config" to config)
        // The tag covers the content only, so the clock alone never changes it.
        val rev = MessageDigest.getInstance("SHA-1").digest(o.toString().toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        val tag = "\"$rev\""
        if (headers.getFirst("if-none-match") == tag) Raw(304, ByteArray(0), "application/json", mapOf("ETag" to tag))
        else json(200, o.put("rev", rev).put("server_time", ts(now())), mapOf("ETag" to tag))
    }

    on("POST", "/captain/shift/start") {
        val c = me
        if (c.ban != null || c.status != "active") fail(403, "banned")
        val p = pos() ?: fail(400, "needs_gps")
        c.pos = p
        val opened = c.shift == null
        if (opened) c.shift = Shift(nextId(), now())
        obj("ok" to true, "shift" to shiftJson(c), "opened" to opened)
    }
    on("POST", "/captain/shift/point") {
        val sh = me.shift ?: fail(409, "no_shift", "الوردية مسكّرة")
        val p = pos() ?: fail(400, "bad_point")
        val s = body.optLong("seq", -1)
        val appended = sh.lastSeq.let { it == null || s > it }
        if (appended) { sh.lastSeq = s; sh.points++; me.pos = p }
        obj("ok" to true, "appended" to appended, "points" to sh.points, "last_seq" to sh.lastSeq)
    }
    on("POST", "/captain/shift/stop") {
        val sh = me.shift
        me.shift = null
        obj("ok" to true, "closed" to (sh != null), "points" to sh?.points)
    }
}

/** A ride as an offer (feed offers and the active ride). */
internal fun StandIn.offerJson(r: Ride): JSONObject = r.split(obj("id" to r.id, "status" to r.status,
    "from_text" to r.fromText, "to_text" to r.toText, "price" to r.price, "distance_km" to r.km(), "notes" to r.notes,
    "created_at" to ts(r.createdAt), "pickup_lat" to r.pickup.lat, "pickup_lng" to r.pickup.lng, "driver_group_id" to 1,
    "group_name" to "كباتن دمشق", "offer_expires_at" to ts(r.expiresAt), "dest_lat" to r.dest?.lat, "dest_lng" to r.dest?.lng))
