package app.xgo.captain.core

/** حالة الـFeed. */
data class FeedState(
    val phase: FeedPhase = FeedPhase.IDLE,
    val reason: String? = null,
    val offers: List<Offer> = emptyList(),
    val active: Offer? = null,           // عرضك الفعّال
    val lastOkAt: Long? = null,          // آخر جولة ناجحة
    val lastErrAt: Long? = null,
    val error: String? = null,           // رسالة الخطأ
)
