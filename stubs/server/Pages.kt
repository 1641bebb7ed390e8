// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// The account and menu pages, the inbox, the captain's photo, push tokens, the map and the update file.
package xgo.standin

import org.json.JSONObject

/** A small MapLibre style: background, the city's zone names as a GeoJSON source, and their labels. */
private fun StandIn.style(dark: Boolean) = obj("version" to 8, "name" to if (dark) "dark" else "day",
    "glyphs" to "$url/app/fonts/{fontstack}/{range}.pbf",
    "sources" to obj("places" to obj("type" to "geojson", "data" to obj("type" to "FeatureCollection",
        "features" to arr(zones.map {
            obj("type" to "Feature", "properties" to obj("name" to it.name, "name:ar" to it.name),
                "geometry" to obj("type" to "Point", "coordinates" to arr(listOf(it.at.lng, it.at.lat))))
        })))),
    "layers" to arr(listOf(
        obj("id" to "background", "type" to "background", "paint" to obj("background-color" to if (dark) "#1B1E23" else "#F2EFE9")),
        obj("id" to "place-label", "type" to "symbol", "source" to "places",
            "layout" to obj("text-field" to arr(listOf("get", "name")), "text-font" to arr(listOf("Noto Sans Bold")), "text-size" to 12),
            "paint" to obj("text-color" to if (dark) "#E5E7EB" else "#333333")))))

internal fun StandIn.pageRoutes() {
    on("GET", "/captain/contests") {
        if (features["contests"] != true) return@on obj("items" to arr(emptyList()))
        val items = contests.map { k ->
            val n = done(me).count { (it.closedAt ?: 0) in k.from until k.to }
            val ended = now() >= k.to
            obj("id" to k.id, "title" to k.title, "type" to k.type, "target" to k.target, "rides" to n, "reached" to (n >= k.target),
                "prize_text" to k.prize, "status" to when {
                    n >= k.target -> "وصلت للهدف 🎉"; ended -> "خلصت المسابقة"; else -> "بقيلك ${k.target - n} مشوار"
                }, "start_sy" to syDate(k.from).toString(), "end_sy" to syDate(k.to - 1).toString())
        }
        obj("items" to arr(items))
    }
    on("GET", "/captain/tiers") {
        val month = done(me).count { (it.closedAt ?: 0) >= monthStart(now()) }
        val last = done(me).count { (it.closedAt ?: 0) in monthStart(now(), 1) until monthStart(now()) }
        val cur = tierOf(me)
        val next = tiers.filter { it.monthlyRides > month }.minByOrNull { it.monthlyRides }
        obj("enabled" to true, "tiers" to arr(tiers.map {
            obj("id" to it.id, "name" to it.name, "color" to it.color, "monthly_rides" to it.monthlyRides, "office_pct" to it.officePct)
        }), "current" to obj("id" to cur.id, "manual" to (me.manualTier != null)), "month_rides" to month,
            "last_month_rides" to last, "next" to next?.let { obj("name" to it.name, "rides_left" to it.monthlyRides - month) })
    }
    on("GET", "/captain/contact") {
        obj("phone" to "0113334455", "whatsapp" to waNumber, "agency_name" to agency, "agency_phone" to "0112223344",
            "email" to "help@agency.example", "about" to "$agency — مشاويرك بأمان بكل دمشق.")
    }
    on("GET", "/captain/docs") {
        obj("confirmed" to true, "docs" to arr(docs.map {
            obj("kind" to it.kind, "sides" to arr(it.sides), "expires" to (it.expires?.toString() ?: JSONObject.NULL))
        }))
    }
    on("GET", "/captain/qr") {
        obj("url" to "$url/c/${me.id}-${Integer.toHexString((me.phone + shamCode).hashCode())}", "name" to me.name,
            "car" to me.car, "plate" to me.plate)
    }
    on("GET", "/captain/inbox") {
        val after = q["after"]?.toLongOrNull() ?: 0
        obj("items" to arr(me.notes.filter { it.id > after }.sortedByDescending { it.id }.take(60).map { noteJson(it) }),
            "unread" to me.notes.count { it.readAt == null })
    }

    on("POST", "/captain/photo") {
        if (raw.isEmpty() || !type.startsWith("image/")) fail(415, "invalid_image", "الملف مو صورة")
        if (raw.size > 5 * 1024 * 1024) fail(413, "too_large", "الصورة كبيرة كتير")
        me.photo = raw
        me.photoUrl = "$url/captain/photo/${me.id}/${nextId()}.jpg"
        obj("ok" to true, "photo_url" to me.photoUrl)
    }
    on("GET", "/captain/photo/{id}/(\\d+)\\.jpg") {
        val c = captains.firstOrNull { it.id == id() && it.photoUrl?.endsWith("/${arg(2)}.jpg") == true } ?: fail(404, "not_found")
        Raw(200, c.photo!!, "image/jpeg")
    }

    on("POST", "/captain/push/native") {
        if (features["push"] != true) fail(403, "push_disabled")
        val t = body.optString("token")
        if (t.isBlank() || body.optString("platform") != "android") fail(400, "invalid_subscription")
        me.pushTokens += t
        obj("ok" to true)
    }
    on("POST", "/captain/push/native/remove") { me.pushTokens -= body.optString("token"); obj("ok" to true) }

    on("GET", "/app/gmap", anon = true) { obj("on" to gmapOn) }
    on("GET", "/app/js/vendor/map-style-(day|dark)\\.json", anon = true) { style(m.groupValues[1] == "dark") }
    on("GET", "/apps/xgo-captain\\.json", anon = true) {
        obj("version_code" to versionCode, "version_name" to versionName, "url" to "$url/apps/xgo-captain.apk")
    }
}
