/*
 * Turns a backend error code, an optional server message and an HTTP status into one line to show
 * a captain. `of` checks in a fixed order: an Arabic server message first, then the captain table,
 * the accept-block table and the generic table by code, and last a fallback picked from the
 * status. The tables are read-only maps shared by every caller.
 */
package app.xgo.captain.net

/**
 * The user-facing line for a stable error code. Single source of truth so
 * the wording never drifts: generic fallbacks, then captain-specific codes
 * continuing the same style. Prefers the server-made `message` when it's Arabic.
 */
object ErrorText {
    /**
     * Matches any character in U+0600–U+06FF, so one such character is enough for a message to
     * count as Arabic and be shown verbatim.
     */
    private val ARABIC = Regex("[؀-ۿ]")

    /**
     * `of` reads the "offline" and "server" keys through getValue, so removing either makes that
     * status fallback throw NoSuchElementException.
     */
    private val GENERIC = mapOf(
        "offline" to "ما في إنترنت — منرجع نجرّب لحالنا",
        "timeout" to "الشبكة بطيئة كتير — جرّب تاني",
        "not_found" to "خدمة الكباتن موقوفة هلق — احكي مع الإدارة",
        "server" to "في مشكلة عنا بالخادم — جرّب بعد شوي",
    )

    /**
     * Public, so callers can also read it directly. Codes that appear in both tables, such as
     * "needs_gps" and "banned", resolve here first inside `of`; "needs_gps" therefore always gets
     * the slide-guard wording, never the accept-block one.
     */
    val CAPTAIN_ERROR = mapOf(
        "lost" to "سبقك كابتن تاني على هالطلب",
        "ride_gone" to "هالطلب راح — ما عاد معروض",
        "slide_too_fast" to "اسحب لآخر الشريط وخلّي إصبعك لحظة",
        "far" to "موقعك بعيد عن الزبون — قرّب أو احكي مع الإدارة",
        "gps_inaccurate" to "دقة الموقع ضعيفة — استنى لحظة بمكان مكشوف",
        "rate_limited" to "جرّبت كتير — استنى دقيقة وجرّب",
        "wrong_code" to "الكود غلط — تأكد منه وجرّب",
        "too_many_tries" to "جرّبت كتير — اطلب كود جديد",
        "not_registered" to "هالرقم مو مسجّل ككابتن — احكي مع الإدارة",
        "invalid_phone" to "الرقم مو مضبوط — اكتبه متل 09…",
        "banned" to "حسابك موقوف — احكي مع الإدارة",
        "unauthorized" to "انتهت الجلسة — ادخل من جديد",
        "receipt_too_large" to "الصورة كبيرة — صوّرها من جديد",
        "receipt_not_pdf" to "الملف لازم يكون صورة أو PDF",
        "transfers_disabled" to "التحويل موقوف هلق",
        "self_transfer" to "ما فيك تحوّل لحالك",
        "recipient_unavailable" to "الكابتن التاني مو متاح للتحويل",
        "invalid_amount" to "المبلغ مو مضبوط",
        // Slide-to-act GPS guard:
        "needs_gps" to "ابعت موقعك لنثبّت الوصول — شغّل الـGPS وجرّب",
        "not_arrived" to "سجّل «وصلت» عند الزبون أول",
        "wrong_ride" to "هالطلب مو مشوارك الشغال",
        "no_ride" to "ما عندك مشوار شغّال",
        // Closing a ride without GPS:
        "no_gps_not_allowed" to "جرّب «تم» بموقعك أول",
        "no_gps_daily_cap" to "وصلت حد «تم بدون موقع» لليوم — احكي مع الإدارة",
        "no_gps_disabled" to "الإقفال بدون موقع موقوف — احكي مع الإدارة",
        "push_disabled" to "الإشعارات موقوفة هلق",
        "invalid_subscription" to "ما قدرنا نفعّل الإشعارات على هالجهاز",
    )

    // Accept-block reasons, so a captain never sees the raw code. Server text
    // still wins when Arabic; this is the fallback.
    val ACCEPT_BLOCK = mapOf(
        "no_shift" to "الوردية مسكّرة — بلّش الوردية لتقبل طلبات",
        "needs_shift" to "الوردية مسكّرة — بلّش الوردية لتقبل طلبات",
        "needs_gps" to "ما عم نوصل لموقعك — شغّل الـGPS",
        "no_group" to "مو مربوط بمجموعة — احكي مع الإدارة",
        "banned" to "حسابك موقوف — احكي مع الإدارة",
        "wallet_status" to "رصيدك موقوف — اشحن لترجع تستقبل",
        "wallet_debt_limit" to "وصلت لحد الدين — اشحن لترجع تستقبل",
        "wallet_deposit_first" to "لازم تشحن أول مرة قبل ما تستقبل",
        "driver_busy" to "عندك مشوار شغّال — خلّصه أول",
        "offline" to "ما في إنترنت — منرجع نجرّب لحالنا",
        "wrong_agency" to "هالطلب لوكالة تانية — ما فيك تقبله",
    )

    /** Line to show for [code]; never empty. */
    fun of(code: String, message: String?, status: Int): String {
        // A null message, or one with no Arabic characters, falls through to the code tables.
        if (message != null && ARABIC.containsMatchIn(message)) return message
        // An empty code skips all three table lookups and goes straight to the status fallback.
        if (code.isNotEmpty()) CAPTAIN_ERROR[code]?.let { return it }
        if (code.isNotEmpty()) ACCEPT_BLOCK[code]?.let { return it }
        if (code.isNotEmpty()) GENERIC[code]?.let { return it }
        // Reached for an empty or unknown code. For example, code "x" with status 503 gives the
        // server line, with status 0 the offline line, and with status 404 the generic retry line,
        // because "not_found" is matched only by code.
        return when {
            status == 0 -> GENERIC.getValue("offline")
            status >= 500 -> GENERIC.getValue("server")
            else -> "ما زبط الطلب — جرّب تاني، وإذا تكرر احكي مع الإدارة"
        }
    }
}
