package app.xgo.captain.safety

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.core.BootPhase
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.Store
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * السلامة + فحص كود الزبون + شحن رصيد الزبون.
 *
 *  • صندوق الإشعارات: يُستقصى كل 15 ث؛ الجديد يظهر توست واهتزاز إذا التطبيق
 *    ظاهر، وإلا إشعار نظام.
 *  • بطاقتي (QR): كود تعريف الكابتن من السيرفر.
 *  • فحص كود زبون: يظهر الاسم وعدد المشاوير و«لك/لغيرك».
 *  • الشحن: مفتاح تكرار واحد لكل عملية شحن مع إعادة المحاولة.
 */
class Safety(
    private val store: Store,
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val sheets: Sheets,
    private val toasts: Toasts,
    private val buzz: (Long) -> Unit,
    private val notify: (String) -> Unit,
    private val statusNow: () -> Unit,
) {
    data class Qr(val url: String, val name: String, val sub: String)
    data class Cust(val name: String, val guest: Boolean, val rides: Long, val mine: Boolean?)

    var unread by mutableStateOf(0); private set    // عدد الإشعارات غير المقروءة
    private var items: List<Note> = emptyList()
    private var lastId = 0L                          // أعلى id وصلنا
    private var primed = false                       // أول استقصاء يسجّل فقط (لا تنبيه على إشعارات قديمة)
    /**
     * One marker per driver; with no driver the key ends empty.
     */
    private fun seenKey() = "captain2:inbox-seen:" + (store.get().driver?.id ?: "")

    // ── صندوق الإشعارات ──────────────────────────────────────────────────
    var inboxState by mutableStateOf<List<Note>?>(null); private set     // null=يُحمَّل

    private fun parse(o: JSONObject): Pair<List<Note>, Int> {
        val arr = o.optJSONArray("items")
        val list = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
            val n = arr.getJSONObject(i)
            Note(n.optLong("id"), n.optString("kind"), n.optString("title"), n.optString("body"), n.optString("created_at"),
                if (n.isNull("read_at")) null else n.optString("read_at"))
        }
        return list to o.optInt("unread")
    }

    // الاستقصاء الصامت (كل 15 ث) — يُحدّث العداد والقائمة ويُعلن الجديد.
    // التطبيق ظاهر: توست + اهتزاز؛ بالخلفية: إشعار نظام، مع تجاوز ما عرضه الـ push.
    fun poll(visible: Boolean) {
        val st = store.get(); if (st.boot != BootPhase.APP || st.driver == null) return
        scope.launch {
            // A failed request skips this round and leaves the count unchanged.
            val d = try { withContext(Dispatchers.IO) { api.get("/captain/inbox?after=$lastId", 0) } } catch (_: Exception) { return@launch }
            try {
                val (list, unread) = parse(d.data)
                this@Safety.unread = unread
                // An empty page returns before priming and before saving the marker.
                if (list.isEmpty()) return@launch
                val fresh = list.filter { n -> items.none { it.id == n.id } }
                // Merge without duplicate ids, newest first, keeping at most 60.
                items = (fresh + items).sortedByDescending { it.id }.take(60)
                // Only grows; the next poll asks for notes after this id.
                lastId = maxOf(lastId, list.maxOf { it.id })
                val lastSeen = prefs.getString(seenKey(), null)?.toLongOrNull() ?: 0L
                // Alerts only when a seen marker is stored or after one poll has already recorded,
                // so old notes never alert after a reset or first login.
                if (primed || lastSeen != 0L) {
                    // In the background, ids the push path already showed are skipped. When
                    // visible, shownId is 0 and only the seen marker filters.
                    val shownId = if (visible) 0L else prefs.getString("push:shown-id", null)?.toLongOrNull() ?: 0L
                    val newFresh = fresh.filter { it.id > maxOf(lastSeen, shownId) }
                    if (newFresh.isNotEmpty()) {
                        // Only the first line of the first new note, in server order, capped at 90
                        // chars.
                        val text = newFresh[0].body.split('\n')[0].take(90)
                        if (visible) { toasts.show("🔔 $text"); buzz(120) } else notify(text)
                    }
                }
                primed = true
                prefs.edit().putString(seenKey(), lastId.toString()).apply()
            } catch (_: Exception) {}
        }
    }

    // يستقصي لما التطبيق ظاهر أو الكابتن بالدوام
    fun start(visible: () -> Boolean) {
        scope.launch {
            delay(3000)
            while (true) {
                val v = visible()
                // In the background, polls run only during a shift.
                if (v || store.get().shift is ShiftState.On) poll(v)
                delay(POLL_MS)
            }
        }
    }
    /**
     * Clears memory only; the stored seen marker stays.
     */
    fun reset() { items = emptyList(); lastId = 0; primed = false; unread = 0 }

    fun openInbox() {
        inboxState = null
        scope.launch { sheets.open(SheetSpec("inbox-sheet", "الإشعارات", body = {
            InboxBody(inboxState)
        }, buttons = emptyList())) }
        scope.launch {
            try {
                val d = withContext(Dispatchers.IO) { api.get("/captain/inbox", 1) }
                // On failure the old items stay and are still shown below.
                parse(d.data).let { (list, _) -> items = list; lastId = maxOf(lastId, items.maxOfOrNull { it.id } ?: 0L) }
            } catch (_: Exception) {}
            inboxState = items
            // تأشير الكل مقروء عند الفتح
            if (items.isNotEmpty() && items.any { it.readAt == null }) {
                try { withContext(Dispatchers.IO) { api.post("/captain/notifications/read") } } catch (_: Exception) {}
                // Marked read locally even if the post failed; "now" only fills readAt.
                items = items.map { it.copy(readAt = it.readAt ?: "now") }; unread = 0
            }
        }
    }

    // ── بطاقتي (كود QR تبعي) ──────────────────────────────────────────────
    var qr by mutableStateOf<Result<Qr>?>(null); private set
    fun openMyQr() {
        qr = null
        scope.launch { sheets.open(SheetSpec("qr-sheet", "كود QR تبعي", body = { QrBody(qr) }, buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")))) }
        scope.launch {
            qr = try {
                val d = withContext(Dispatchers.IO) { api.get("/captain/qr", 1) }.data
                // Joins the non-empty parts of car and plate, e.g. "Kia · 123".
                Result.success(Qr(d.optString("url"), d.optString("name"), listOf(d.optString("car"), d.optString("plate")).filter { it.isNotEmpty() }.joinToString(" · ")))
            } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما قدرنا نجيب الكود")) } catch (e: Exception) { Result.failure(Exception("ما قدرنا نجيب الكود")) }
        }
    }

    // ── فحص كود زبون + شحن ───────────────────────────────────────────────
    var cust by mutableStateOf<Result<Cust>?>(null); private set
    fun verifyCustomer(raw: String) {
        cust = null
        scope.launch { sheets.open(SheetSpec("cust-sheet", "كود الزبون", body = { CustBody(cust, raw) }, buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")))) }
        scope.launch {
            cust = try {
                val d = withContext(Dispatchers.IO) { api.get("/captain/customer/verify?t=" + URLEncoder.encode(raw, "UTF-8"), 1) }.data
                val c = d.getJSONObject("customer")
                // mine is null when the server gives no answer.
                Result.success(Cust(c.optString("name"), c.optBoolean("guest"), c.optLong("rides"), if (d.isNull("is_my_customer")) null else d.optBoolean("is_my_customer")))
            } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما قدرنا نتأكد من الكود")) } catch (e: Exception) { Result.failure(Exception("ما قدرنا نتأكد من الكود")) }
        }
    }

    // شحن رصيد الزبون: نفس مفتاح التكرار لكل المحاولات — 3 محاولات مع backoff،
    // ونتوقف فوراً على أخطاء الطلب (أقل من 500).
    suspend fun topup(raw: String, amount: Long): Result<String> {
        // Made once per topup call and reused by every retry, so the server can treat repeats as
        // one charge. A new call always gets a new key.
        val key = "t" + System.currentTimeMillis() + UUID.randomUUID().toString().take(6)
        val body = JSONObject().put("t", raw).put("amount", amount).put("key", key)
        var last: ApiError? = null
        return try {
            var d: JSONObject? = null
            // At most 3 attempts. Status 0 means no response and is retried, as is 500 or above.
            // Any other status stops at once. Exceptions that are not ApiError skip the loop and
            // go to the outer catch.
            for (i in 0 until 3) {
                try { d = withContext(Dispatchers.IO) { api.post("/captain/customer/topup", body) }.data; break }
                catch (e: ApiError) { last = e; if (e.status != 0 && e.status < 500) break; delay(Api.backoffMs(i)) }
            }
            // A null here means every attempt failed, so the last ApiError is rethrown and its
            // text reaches the user.
            val data = d ?: throw (last ?: Exception())
            statusNow() // تحديث الحالة فوراً بعد الشحن
            Result.success("انشحن ${n(data.optLong("amount"))} ل.س — رصيد الزبون ${n(data.optLong("customer_balance"))}، ورصيدك هلق ${n(data.optLong("captain_balance"))}")
        } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما زبط الشحن — جرّب كمان مرة")) } catch (e: Exception) { Result.failure(Exception("ما زبط الشحن — جرّب كمان مرة")) }
    }

    companion object {
        const val POLL_MS = 15000L
        val CODE_RE = Regex("XGO1U?\\.\\d+\\.[A-Za-z0-9_-]{12}")

        // فاصل منازل الآلاف
        fun n(v: Long): String = String.format(Locale.US, "%,d", v)
    }
}
