// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// The wallet: balance and history, notifications, transfers, top-ups (ShamCash, receipts, shops),
// customers' balances and packages.
package xgo.standin

import org.json.JSONObject

private val SHOP_RE = Regex("XGOS1\\.\\d{1,9}\\.\\d{1,6}\\.[A-Za-z0-9_-]{12}")
private val CUST_RE = Regex("XGO1U?\\.\\d+\\.[A-Za-z0-9_-]{12}")

/** A whole amount above zero in [k], else invalid_amount. */
private fun Call.amount(k: String = "amount"): Long {
    val v = body.opt(k)
    if (!isWhole(v) || (v as Number).toLong() <= 0) fail(400, "invalid_amount")
    return v.toLong()
}

private fun StandIn.scopes(c: Captain) = obj("driver_group_id" to 1, "status" to c.status)

internal fun StandIn.walletRoutes() {
    on("GET", "/captain/wallet") { walletJson(me).put("transfers_enabled", features["transfer"] == true) }
    on("GET", "/captain/stats") {
        val all = done(me)
        fun part(rs: List<Ride>) = obj("trips" to rs.size, "cash" to rs.sumOf { it.price - it.discount },
            "earnings" to rs.sumOf { it.price - (it.commission ?: 0) })
        obj("today" to part(all.filter { (it.closedAt ?: 0) >= dayStart(now()) }), "total" to part(all))
    }
    on("POST", "/captain/notifications/read") {
        val ids = body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optLong(it) }.toSet() }
        me.notes.filter { it.readAt == null && (ids == null || it.id in ids) }.forEach { it.readAt = now() }
        obj("ok" to true, "unread" to me.notes.count { it.readAt == null })
    }
    on("GET", "/captain/wallet/tx") {
        val (w, from, to) = week(q)
        val rows = me.tx.filter { it.at in from until to }.sortedByDescending { it.at }.map {
            obj("amount" to it.amount, "reason" to it.reason, "balance_after" to it.balanceAfter, "created_at" to ts(it.at),
                "peer_name" to it.peer, "note" to it.note)
        }
        obj("week" to w, "label" to weekLabel(from, to), "has_more" to me.tx.any { it.at < from }, "rows" to arr(rows))
    }

    // ── top-up ──
    on("GET", "/captain/wallet/topup") {
        val on = features["topup"] == true
        obj("ready" to on, "code" to (if (on) shamCode else JSONObject.NULL), "name" to agency, "topup_bonus_pct" to topupBonusPct)
    }
    on("POST", "/captain/wallet/topup/shamqr") {
        if (now() - me.shamQrAt < 60_000) fail(429, "rate_limited")
        me.shamQrAt = now()
        send(me.phone, "باركود شام كاش للشحن ($agency): $shamCode")
        obj("ok" to true)
    }
    on("POST", "/captain/wallet/receipt") {
        if (raw.size > 1024 * 1024) fail(413, "receipt_too_large")
        if (!String(raw.copyOf(minOf(4, raw.size)), Charsets.ISO_8859_1).startsWith("%PDF")) fail(415, "receipt_not_pdf")
        me.receipts += raw
        addNote(me, "receipt", "وصلنا الوصل", "رح نضيف الرصيد بعد ما نراجع الوصل.")
        obj("ok" to true, "id" to me.receipts.size)
    }

    // ── transfers between captains ──
    on("POST", "/captain/wallet/transfers/preview") {
        if (features["transfer"] != true) fail(403, "transfers_disabled")
        val phone = normPhone(body.optString("phone")) ?: fail(400, "invalid_phone")
        if (phone == me.phone) fail(400, "self_transfer")
        val to = captains.firstOrNull { it.phone == phone && it.status == "active" && it.ban == null } ?: fail(404, "recipient_unavailable")
        obj("recipient" to obj("id" to to.id, "name" to to.name, "phone_masked" to maskPhone(to.phone)), "expected_scopes" to scopes(to))
    }
    on("POST", "/captain/wallet/transfers") {
        if (features["transfer"] != true) fail(403, "transfers_disabled")
        val key = body.optString("idemKey").ifBlank { fail(400, "invalid_key") }
        me.transfers[key]?.let { return@on JSONObject(it.toString()).put("duplicate", true) }
        val rid = body.optLong("recipientId")
        if (rid == me.id) fail(400, "self_transfer")
        val to = captains.firstOrNull { it.id == rid && it.status == "active" && it.ban == null } ?: fail(404, "recipient_unavailable")
        body.optJSONObject("expectedScopes")?.let { if (it.toString() != scopes(to).toString()) fail(409, "recipient_unavailable") }
        val amt = amount()
        if (amt > me.balance) fail(400, "invalid_amount", "رصيدك ما بيكفي لهالتحويل")
        addTx(me, -amt, "transfer_out", peer = to.name)
        addTx(to, amt, "transfer_in", peer = me.name)
        addNote(to, "transfer", "وصلك تحويل", "${me.name} حوّلك ${money(amt)}")
        val res = obj("ok" to true, "transfer_id" to nextId(), "amount" to amt, "balance" to me.balance,
            "formatted" to money(me.balance), "duplicate" to false)
        me.transfers[key] = res
        res
    }
    on("GET", "/captain/wallet/transfers/{key}") {
        val t = me.transfers[arg(1)] ?: fail(404, "not_found")
        JSONObject(t.toString()).put("balance", me.balance).put("formatted", money(me.balance))
    }

    // ── shops ──
    on("GET", "/captain/wallet/shop/topups") {
        obj("enabled" to (features["shop_topup"] == true), "items" to arr(me.shopTopups.reversed()))
    }
    fun Call.shop(): Shop {
        if (features["shop_topup"] != true) fail(403, "shop_disabled", "الشحن من المحلات موقوف هلق")
        val t = body.optString("t")
        return shops.firstOrNull { SHOP_RE.matches(t) && it.code == t } ?: fail(404, "invalid_code", "هالباركود مو لمحل معروف عنا")
    }
    on("POST", "/captain/wallet/shop/scan") {
        val s = shop()
        obj("shop" to obj("name" to s.name, "area" to s.area), "max" to s.max)
    }
    on("POST", "/captain/wallet/shop/topup") {
        val s = shop()
        val key = "shop:" + body.optString("key")
        me.keyed[key]?.let { return@on it }
        val amt = amount()
        if (amt > s.max) fail(400, "invalid_amount", "أعلى مبلغ للشحنة الواحدة ${money(s.max)}")
        val bonus = amt * topupBonusPct / 100
        addTx(me, amt, "deposit", peer = s.name)
        if (bonus > 0) addTx(me, bonus, "topup_bonus")
        me.deposited += amt
        me.shopTopups += obj("id" to nextId(), "amount" to amt, "status" to "confirmed", "status_ar" to "انشحن",
            "shop_name" to s.name, "shop_area" to s.area, "created_at" to ts(now()))
        obj("ok" to true, "amount" to amt, "bonus" to bonus, "balance" to me.balance).also { me.keyed[key] = it }
    }

    // ── customers (codes scanned from the customer's app) ──
    fun customer(t: String?) = customers.firstOrNull { t != null && CUST_RE.matches(t) && it.code == t }
        ?: fail(404, "invalid_code", "هالكود مو لزبون عنا")
    on("GET", "/captain/customer/verify") {
        val cu = customer(q["t"])
        val active = activeRide(me)
        obj("customer" to obj("name" to cu.name, "guest" to cu.guest,
            "rides" to cu.pastRides + rides.values.count { it.customerId == cu.id && it.status == "DONE" }),
            "is_my_customer" to (active?.let { it.customerId == cu.id } ?: JSONObject.NULL))
    }
    on("POST", "/captain/customer/topup") {
        val cu = customer(body.optString("t"))
        val key = "cust:" + body.optString("key")
        me.keyed[key]?.let { return@on it }
        if (cu.guest) fail(400, "guest_customer", "الزبون ضيف — ما فيك تشحنله رصيد")
        val amt = amount()
        if (amt > me.balance) fail(400, "invalid_amount", "رصيدك ما بيكفي لهالشحنة")
        addTx(me, -amt, "customer_topup", peer = cu.name)
        cu.balance += amt
        obj("ok" to true, "amount" to amt, "customer_balance" to cu.balance, "captain_balance" to me.balance).also { me.keyed[key] = it }
    }

    // ── packages ──
    on("GET", "/captain/packages") {
        val a = activePkg(me)
        obj("enabled" to config.optBoolean("packages_enabled"),
            "active" to a?.let { obj("name" to it.name, "trips" to it.trips, "trips_left" to it.left, "expires_at" to ts(it.expiresAt)) },
            "packages" to arr(packages.map { obj("id" to it.id, "name" to it.name, "trips" to it.trips, "price" to it.price) }))
    }
    on("POST", "/captain/packages/{id}/buy") {
        if (!config.optBoolean("packages_enabled")) fail(403, "packages_disabled", "الباقات موقوفة هلق")
        val p = packages.firstOrNull { it.id == id() } ?: fail(404, "not_found", "هالباقة مو موجودة")
        if (activePkg(me) != null) fail(409, "package_active", "عندك باقة فعّالة — خلّصها أول")
        if (me.balance < p.price) fail(402, "insufficient_balance", "رصيدك ما بيكفي — اشحن أول")
        addTx(me, -p.price, "package", note = p.name)
        me.pkg = ActivePkg(p.name, p.trips, p.trips, now() + 30 * DAY)
        obj("ok" to true, "balance" to me.balance)
    }
}
