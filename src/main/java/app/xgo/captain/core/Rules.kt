package app.xgo.captain.core

import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.GpsHealth
import app.xgo.captain.net.ErrorText
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.min

/** قواعد الحالة الصافية (بدون آثار جانبية). */
object Rules {
    /** مفتاح قراءة يرجّع الافتراضي إذا ناقص، مو رقم، مو محدود أو سالب. */
    private fun pick(obj: JSONObject, key: String, d: Double): Double {
        val o = obj.opt(key)
        // A numeric string such as "5" is not a Number and falls back to the default.
        val n = o as? Number ?: return d
        val v = n.toDouble()
        return if (!v.isFinite() || v < 0.0) d else v
    }

    /** دمج إعدادات السيرفر فوق القاعدة؛ null = القاعدة كما هي. */
    fun mergeConfig(base: Config, c: JSONObject?): Config = if (c == null) base else Config(
        pollSeconds = pick(c, "poll_seconds", base.pollSeconds),
        trackSeconds = pick(c, "track_seconds", base.trackSeconds),
        slideMs = pick(c, "slide_ms", base.slideMs),
        declinePenalty = pick(c, "decline_penalty", base.declinePenalty),
        offerSeconds = pick(c, "offer_seconds", base.offerSeconds),
    )

    /** يستبدل القائمة كاملة، يشيل المخفيات، ويسجل أول ظهور لكل طلب؛
     *  بأول تحميل ناجح ما في طلبات تنحسب جديدة. */
    fun applyFeed(s: State, f: FeedResponse, now: Long): FeedApply {
        // A feed without an earlier success is the first load, so none of its offers can be
        // reported as new.
        val primed = s.feed.lastOkAt == null
        val nextHidden = pruneHidden(s.hidden, now)
        // Hidden entries are pruned first, so an offer hidden for 3 minutes or more shows again in
        // this same feed.
        val visible = f.offers.filter { nextHidden[it.id] == null }
        // Rebuilt from visible offers only, so an id that drops out is forgotten and counts as new
        // if it returns.
        val seen = HashMap<Long, Long>()
        val fresh = mutableListOf<Long>()
        for (offer in visible) {
            val prev = s.seen[offer.id]
            when {
                prev != null -> seen[offer.id] = prev
                // Backdating by a minute keeps isFresh false for these offers, since its window is
                // 10 seconds.
                primed -> seen[offer.id] = now - 60000 // أول تحميل: الموجود مو جديد
                else -> seen[offer.id] = now
            }
            if (prev == null && !primed) {
                fresh.add(offer.id)
            }
        }
        var next = s.copy(
            online = true,
            feed = FeedState(if (visible.isEmpty()) FeedPhase.EMPTY else FeedPhase.LIST, f.reason, visible, f.active, now),
            seen = seen, hidden = nextHidden,
        )
        // Skew is server time minus local time; with the server 2000 ms ahead, skewMs is 2000, and
        // offerLeft adds it to now.
        Fmt.parseServerTime(f.serverTime)?.let { next = next.copy(skew = it - now) }
        f.wallet?.let { next = next.copy(wallet = it) }
        // Server config is merged over the current config, not the defaults, so absent keys keep
        // earlier server values.
        f.config?.let { next = next.copy(config = mergeConfig(s.config, it)) }
        return FeedApply(next, fresh)
    }

    /** القراءة الفاشلة: STALE إذا في نجاح سابق، غير هيك ERROR.
     *  offline يطفي الأونلاين. */
    fun feedFailed(s: State, text: String, now: Long, offline: Boolean): State = s.copy(
        feed = s.feed.copy(
            phase = if (s.feed.lastOkAt == null) FeedPhase.ERROR else FeedPhase.STALE,
            lastErrAt = now, error = text,
        ),
        online = if (offline) false else s.online,
    )

    /** سبب منع القبول بالترتيب، أو null إذا القبول مسموح. */
    fun acceptBlock(s: State): AcceptBlock? = when {
        // First match wins, so an offline driver with an active trip gets "offline", not
        // "driver_busy".
        !s.online -> AcceptBlock("offline", ErrorText.ACCEPT_BLOCK.getValue("offline"), null)
        s.feed.active != null -> AcceptBlock("driver_busy", ErrorText.ACCEPT_BLOCK.getValue("driver_busy"), null)
        s.ban != null -> AcceptBlock("banned", ErrorText.ACCEPT_BLOCK.getValue("banned"), null)
        s.wallet?.blocked == true -> AcceptBlock("wallet_status", ErrorText.ACCEPT_BLOCK.getValue("wallet_status"), "topup")
        s.shift !is ShiftState.On -> AcceptBlock("needs_shift", ErrorText.ACCEPT_BLOCK.getValue("needs_shift"), "shift")
        else -> null
    }

    /** نص القائمة الفاضية حسب سبب السيرفر وحالة الوردية. */
    fun emptyText(reason: String?, shiftOn: Boolean): String = when {
        // Suspension is checked before the shift, so a banned driver is never told to start a
        // shift.
        reason == "stopped" || reason == "banned" ->
            "حسابك موقوف من الإدارة — ما بتوصلك طلبات لحتى يرجّعوا يشغّلوك."
        reason == "no_shift" || !shiftOn ->
            "سكّرت الوردية — بلّش الوردية لتشوف الطلبات."
        reason == "no_group" ->
            "مو مربوط بمجموعة — احكي مع الإدارة."
        else -> "ما في طلبات هلق — منعلمك أول ما ينزل."
    }

    /** true إذا الطلب ظهر أول مرة من أقل من 10 ثواني. */
    fun isFresh(s: State, id: Long, now: Long): Boolean =
        s.seen[id]?.let { now - it < 10_000 } ?: false

    /** الثواني الباقية ونسبة الوقت الباقي من مهلة العرض، بعد تصحيح فرق الساعة.
     *  null = وقت الانتهاء مو مفهوم. */
    fun offerLeft(expiresAt: String?, now: Long, skew: Long, total: Double): Pair<Int, Float>? {
        val exp = Fmt.parseServerTime(expiresAt) ?: return null
        val remMs = maxOf(0L, exp - (now + skew))
        // المهلة الكاملة من الإعدادات (15 ثانية إذا مو موجبة)، أقلها 5 ثواني.
        val capMs = maxOf(5.0, if (total > 0.0) total else 15.0) * 1000
        // With total 20 and 7300 ms left, this gives 8 seconds and 0.365; with total 3 the cap is
        // 5 s, and the ratio stays at 1 when more time remains than the cap.
        return Pair(ceil(remMs / 1000.0).toInt(), min(1.0f, (remMs / capMs).toFloat()))
    }

    /** عنوان وتفصيل تأكيد الرفض حسب الغرامة. */
    fun declineText(penalty: Double): Pair<String, String> = when {
        penalty > 0.0 -> "مو إلك هالطلب؟" to "رح ينخصم ${Fmt.num(penalty)} ل.س من رصيدك"
        else -> "مو إلك هالطلب؟" to "بلا غرامة — بس ما رح يرجعلك هالطلب"
    }

    /** دقة الـ GPS → الإشارة: أكثر من 50 = ضعيف، وغير هيك (حتى null) = تمام. */
    fun gpsHealthOf(acc: Int?): GpsHealth = if (acc != null && acc > 50) GpsHealth.WEAK else GpsHealth.OK

    /** يدمج رد MeResponse فوق الحالة؛ المحفظة ورقم الطوارئ الغائبين
     *  يحافظوا على القيم السابقة. */
    fun meToState(me: MeResponse, s: State): State = s.copy(
        driver = me.driver,
        config = mergeConfig(s.config, me.config),
        features = me.features,
        v2Server = me.hasToday || me.hasFeatures,
        packagesOn = me.config?.opt("packages_enabled") == true,
        today = me.today,
        wallet = me.wallet ?: s.wallet, // الغياب يحفظ القيمة (لا يمسح)
        ban = me.ban,
        sosCall = me.sosCall ?: s.sosCall,
        topupBonusPct = me.topupBonusPct,
    )

    /** يشيل الطلبات المخفية اللي مر على إخفائها 3 دقايق أو أكثر. */
    fun pruneHidden(h: Map<Long, Long>, now: Long): Map<Long, Long> {
        val out = LinkedHashMap<Long, Long>()
        // An entry exactly 180000 ms old is dropped.
        for ((id, at) in h) if (now - at < 180_000) out[id] = at
        return out
    }
}
