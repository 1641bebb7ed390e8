/*
 * Converts server JSON into the app's model classes and tolerates missing optional keys without
 * failing. The private readers turn a missing key or JSON null into Kotlin null, while plain opt*
 * calls fall back to org.json defaults such as empty string or zero. feed, me and status build on
 * the smaller parsers. Their has* flags record whether a key was present, because an absent key
 * and a JSON null both parse to a null model.
 */
package app.xgo.captain.core

/** JSON → models with tolerant parsing. */
object Parse {
    /**
     * Each reader returns null for a missing key and for an explicit JSON null alike, unlike the
     * opt* getters, which substitute defaults.
     */
    private fun org.json.JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null
    /**
     * optDouble yields NaN when the value cannot be read as a number, and that maps to null;
     * otherwise the fraction is truncated, so 12.9 becomes 12.
     */
    private fun org.json.JSONObject.long(k: String): Long? = if (has(k) && !isNull(k)) optDouble(k).let { if (it.isNaN()) null else it.toLong() } else null
    private fun org.json.JSONObject.dbl(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k).takeIf { !it.isNaN() } else null
    private fun org.json.JSONObject.bool(k: String): Boolean? = if (has(k) && !isNull(k)) optBoolean(k) else null

    /**
     * A tier is kept only when its name is non-blank, so a tier object with an empty name leaves
     * tier null.
     */
    fun driver(o: org.json.JSONObject) = Driver(
        id = o.optLong("id"),
        name = o.optString("name"),
        phone = o.optString("phone"),
        car = o.optString("car"),
        carColor = o.str("car_color"),
        plate = o.optString("plate"),
        status = o.optString("status"),
        commissionPct = o.optDouble("commission_pct", 0.0),
        driverGroupId = o.long("driver_group_id"),
        tier = o.optJSONObject("tier")?.let { t -> Tier(t.optLong("id"), t.optString("name"), t.optString("color", "#D4AF37")).takeIf { it.name.isNotBlank() } },
        profile = profile(o),
    )

    /**
     * The profile fields are read from the same object as the driver, and blank strings count as
     * missing.
     */
    fun profile(o: org.json.JSONObject) = Profile(
        photoUrl = o.str("photo_url")?.takeIf { it.isNotBlank() },
        carPhotoUrl = o.str("car_photo_url")?.takeIf { it.isNotBlank() },
        ratingAvg = o.dbl("rating_avg"),
        ratingCount = o.long("rating_count")?.toInt(),
        ridesDone = o.long("rides_done")?.toInt(),
        city = o.str("city")?.takeIf { it.isNotBlank() },
        carYear = o.str("car_year")?.takeIf { it.isNotBlank() }?.removeSuffix(".0"),
        services = o.optJSONArray("services")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                val s = a.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects or have no name are dropped. The stable descending
                // sort moves primary services to the front and otherwise keeps the server's order.
                ServiceType(s.optLong("id"), s.optString("name"),
                    s.long("seats")?.toInt(), s.str("image_url")?.takeIf { it.isNotBlank() },
                    s.optBoolean("primary")).takeIf { it.name.isNotBlank() }
            }.sortedByDescending { it.primary }
        } ?: emptyList(),
    )

    fun notification(o: org.json.JSONObject) = CaptainNotification(
        id = o.optLong("id"), kind = o.optString("kind"), title = o.optString("title"),
        body = o.optString("body"), createdAt = o.optString("created_at"), readAt = o.str("read_at"),
    )

    /**
     * The balance is truncated to a whole number, so 150.75 becomes 150, and a missing balance
     * becomes 0.
     */
    fun wallet(o: org.json.JSONObject?): Wallet? = o?.let { w ->
        Wallet(
            balance = w.optDouble("balance", 0.0).toLong(),
            deposited = w.long("deposited")?.toInt(),
            creditRides = w.long("creditRides")?.toInt(),
            blocked = w.optBoolean("blocked"),
            formatted = w.str("formatted"),
            notifications = w.optJSONArray("notifications")?.let { a -> (0 until a.length()).map { notification(a.getJSONObject(it)) } } ?: emptyList(),
            unread = w.long("unread")?.toInt(),
        )
    }

    fun shift(o: org.json.JSONObject?): ServerShift? = o?.let {
        ServerShift(it.optLong("id"), it.optString("started_at"), it.long("points")?.toInt(), it.str("source"), it.long("last_seq"))
    }

    /**
     * gross is truncated like the wallet balance, while commission and net stay null when absent.
     */
    fun today(o: org.json.JSONObject?): Today? = o?.let { t ->
        Today(t.optInt("rides"), t.optDouble("gross", 0.0).toLong(), t.long("commission"), t.long("net"))
    }

    /**
     * Each flag stays null when the server omits it, so callers can tell unknown from false.
     */
    fun features(o: org.json.JSONObject?): Features? = o?.let { f ->
        Features(f.bool("transfer"), f.bool("topup"), f.bool("push"),
            f.bool("done_without_gps"), f.bool("shop_topup"), f.bool("contests"))
    }

    fun ban(o: org.json.JSONObject?): Ban? = o?.let { Ban(it.optString("until"), it.str("reason")) }

    fun offer(o: org.json.JSONObject) = Offer(
        id = o.optLong("id"), status = o.optString("status"),
        fromText = o.str("from_text"), toText = o.str("to_text"),
        price = o.long("price"), distanceKm = o.dbl("distance_km"), notes = o.str("notes"),
        createdAt = o.optString("created_at"),
        pickupLat = o.dbl("pickup_lat"), pickupLng = o.dbl("pickup_lng"),
        driverGroupId = o.long("driver_group_id"), offerExpiresAt = o.str("offer_expires_at"),
        destLat = o.dbl("dest_lat"), destLng = o.dbl("dest_lng"),
        fare = FareSplit.parse(o),
    )

    /**
     * hasShift is true even when shift is JSON null, so callers can tell an explicitly cleared
     * shift from one the server did not report.
     */
    fun feed(o: org.json.JSONObject) = FeedResponse(
        offers = o.optJSONArray("offers")?.let { a -> (0 until a.length()).map { offer(a.getJSONObject(it)) } } ?: emptyList(),
        active = o.optJSONObject("active")?.let { offer(it) },
        reason = o.str("reason"),
        serverTime = o.str("server_time"),
        rev = o.str("rev"),
        wallet = wallet(o.optJSONObject("wallet")),
        shift = shift(o.optJSONObject("shift")),
        hasShift = o.has("shift"),
        config = o.optJSONObject("config"),
    )

    /**
     * getJSONObject throws JSONException when driver is missing or not an object, so such a
     * response fails to parse. The top-up bonus is clamped to 0..100, so 150 becomes 100.
     */
    fun me(o: org.json.JSONObject) = MeResponse(
        driver = driver(o.getJSONObject("driver")),
        wallet = wallet(o.optJSONObject("wallet")),
        ban = ban(o.optJSONObject("ban")), hasBan = o.has("ban"),
        shift = shift(o.optJSONObject("shift")),
        config = o.optJSONObject("config"),
        today = today(o.optJSONObject("today")), hasToday = o.has("today"),
        features = features(o.optJSONObject("features")), hasFeatures = o.has("features"),
        sosCall = o.str("sos_call"),
        topupBonusPct = o.optInt("topup_bonus_pct", 0).coerceIn(0, 100),
    )

    /**
     * Unlike me, this response has no presence flag for today.
     */
    fun status(o: org.json.JSONObject) = StatusResponse(
        wallet = wallet(o.optJSONObject("wallet")),
        shift = shift(o.optJSONObject("shift")), hasShift = o.has("shift"),
        today = today(o.optJSONObject("today")),
        ban = ban(o.optJSONObject("ban")), hasBan = o.has("ban"),
    )
}
