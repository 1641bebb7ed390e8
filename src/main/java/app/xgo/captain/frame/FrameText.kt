package app.xgo.captain.frame

import app.xgo.captain.format.Fmt

object FrameText {
    /** Plain-Arabic strings for every frame surface. Pure. */

    /** On a home route the home title, else the screen name. */
    fun title(s: FrameState): String {
        // Home routes never reach SCREEN_TITLE, so OFFERS and LOGIN need no entry there.
        if (isHome(s)) return homeTitle(s)
        return SCREEN_TITLE[s.route] ?: ""
    }

    /** The top-bar title for the home routes. */
    fun homeTitle(s: FrameState): String = when {
        // An active ride outranks every shift phase. With ON and 3 offers the title is Fmt.num(3)
        // plus the plural word.
        s.activeRideId != null -> "عندك مشوار شغّال"
        s.shift == ShiftPhase.ACQUIRING -> "عم نلقط موقعك…"
        s.shift == ShiftPhase.STOPPING -> "عم نسكّر الدوام…"
        s.shift == ShiftPhase.ON -> if (s.offers == 0) "بانتظار رحلة جديدة" else
            if (s.offers == 1) "طلب جديد" else Fmt.num(s.offers) + " طلبات جديدة"
        else -> "أنت خارج الدوام"
    }

    /** Title, subtitle and dot tone of the shift strip, by phase and GPS health. */
    fun shiftTexts(s: FrameState): ShiftTexts = when (s.shift) {
        ShiftPhase.ACQUIRING -> ShiftTexts("عم نلقط موقعك…",
            s.shiftAcc?.let { "دقة " + Fmt.num(it) + " م — لازم 150 م أو أقل" } ?: "لسا ما وصلتنا إشارة GPS",
            Tone.WARN)
        ShiftPhase.STOPPING -> ShiftTexts("عم نسكّر الوردية…", "ثواني", Tone.WARN)
        ShiftPhase.ON -> when {
            !s.online -> ShiftTexts("الوردية شغّالة", "بلا إنترنت — النقاط محفوظة ورح تنبعت", Tone.WARN)
            s.gps == GpsHealth.DENIED -> ShiftTexts("الوردية شغّالة", "إذن الموقع مقفول", Tone.DANGER)
            s.gps == GpsHealth.LOST -> ShiftTexts("الوردية شغّالة", "GPS ضاع — عم ندوّر عليه", Tone.DANGER)
            else -> {
                // Prefers the shift fix accuracy over the position accuracy. With neither, the
                // subtitle gets no accuracy suffix.
                val acc = s.shiftAcc ?: s.posAcc
                val accTxt = acc?.let { "، دقة " + Fmt.num(it) + " م" } ?: ""
                if (s.gps == GpsHealth.WEAK) ShiftTexts("الوردية شغّالة", "GPS ضعيف" + accTxt, Tone.WARN)
                else ShiftTexts("الوردية شغّالة", "GPS ممتاز" + accTxt, Tone.OK)
            }
        }
        ShiftPhase.OFF -> ShiftTexts("ابدأ الوردية",
            if (s.online) "اكبس «ابدأ» تحت لتستقبل طلبات" else "بلا إنترنت هلق", Tone.OFF)
    }

    /** The shift button label, by phase. */
    fun shiftButton(p: ShiftPhase): String = when (p) {
        ShiftPhase.ACQUIRING -> "إلغاء"
        ShiftPhase.STOPPING -> "…"
        ShiftPhase.ON -> "إيقاف"
        ShiftPhase.OFF -> "ابدأ"
    }

    /** The banners to show, in display order. */
    fun banners(s: FrameState, now: Long): List<BannerDef> {
        val out = mutableListOf<BannerDef>()
        if (!s.online) out.add(BannerDef("offline", BannerTone.WARN, "offline",
            "ما في إنترنت — منرجع نجرّب لحالنا"))
        // No stale banner appears before the first successful feed, even when feedStale is set.
        // The age is passed in seconds, e.g. 90000 ms gives 90.0.
        s.lastFeedOkAt?.let { last ->
            if (s.feedStale) out.add(BannerDef("stale", BannerTone.WARN, "clock",
                "آخر تحديث " + Fmt.ago((now - last) / 1000.0) + " — عم نجرّب", "جرّب هلق"))
        }
        // Hidden while a ride is active.
        if (s.updateReady && s.activeRideId == null)
            out.add(BannerDef("update", BannerTone.INFO, "refresh", "في نسخة جديدة من التطبيق", "حدّث"))
        // LOST and DENIED share the "gps" key but never both apply, since gps holds one value.
        if (s.shift == ShiftPhase.ON && s.gps == GpsHealth.LOST)
            out.add(BannerDef("gps", BannerTone.DANGER, "gps",
                "GPS ضاع — رح تتسكّر الوردية خلال 15 دقيقة إذا ما رجع"))
        if (s.shift == ShiftPhase.ON && s.gps == GpsHealth.DENIED)
            out.add(BannerDef("gps", BannerTone.DANGER, "gps",
                "إذن الموقع مقفول — الوردية رح تتسكّر إذا ما رجّعته", "هيك بتفعّله"))
        // The OFF shift error as a danger banner, with the error as the title.
        if (s.shift == ShiftPhase.OFF && s.shiftError != null)
            out.add(BannerDef("shift-err", BannerTone.DANGER, "warning", s.shiftError,
                if (s.shiftDenied) "هيك بتفعّله" else null))
        // An iOS-only reminder while ON.
        if (s.shift == ShiftPhase.ON && s.ios)
            out.add(BannerDef("ios", BannerTone.INFO, "info",
                "على آيفون: خلّي الشاشة مفتوحة والتطبيق قدّامك طول الوردية"))
        s.banUntil?.let { bu ->
            // If the server time does not parse, the raw string is shown instead.
            val until = Fmt.parseServerTime(bu)?.let { Fmt.syria(it) } ?: bu
            val reason = s.banReason?.let { " — " + it } ?: ""
            out.add(BannerDef("ban", BannerTone.DANGER, "lock", "حسابك موقوف لحتى " + until + reason))
        }
        return out
    }

    /** The first letter of the driver's name, or "X". */
    fun avatarLetter(d: DriverInfo?): String = d?.name?.trim()?.firstOrNull()?.toString() ?: "X"

    /** The car · colour · plate line for the sidebar user block. */
    fun carLine(d: DriverInfo?): String {
        if (d == null) return ""
        // Empty parts are dropped so no separator is doubled, e.g. car and plate with an empty
        // colour give "car · plate".
        return listOfNotNull(d.car, d.carColor, d.plate).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /** The menu dot: unread items, or an active ride while off the ride screen. */
    fun menuDot(s: FrameState): Boolean = s.unread > 0 || (s.activeRideId != null && s.route != Route.RIDE)

    /** "يلا خدني XGo كابتن · النسخة" — the version line, with the version isolated left-to-right. */
    fun versionLine(v: String): String = "يلا خدني XGo كابتن · النسخة \u2066$v\u2069"

    private val SCREEN_TITLE: Map<Route, String> = mapOf(
        Route.RIDE to "المشوار", Route.WALLET to "حسابي", Route.ACCOUNT to "الملف الشخصي",
        Route.RIDES to "رحلاتي", Route.PACKAGES to "شحن رحلات",
    )

    /** Whether the route is a home route (offers or login). */
    fun isHome(s: FrameState): Boolean = s.route == Route.OFFERS || s.route == Route.LOGIN
}
