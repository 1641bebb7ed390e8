/*
 * Drives a captain's wallet screen. It exposes Compose state for transaction weeks, stats and the
 * top-up and transfer forms, and its methods launch coroutines on the given scope that call Api on
 * the IO dispatcher and write results back into that state or the shared Store. open() starts a
 * session by bumping a generation counter, and each async result is dropped if the counter has
 * moved on. Transfers run as preview then submit: doSubmit saves an idempotency intent in
 * SharedPreferences before posting and clears it once the outcome is definite. When the outcome is
 * unclear, reconcile asks the server about that key, and refresh also checks any leftover intent
 * through refreshTransfer.
 */
package app.xgo.captain.wallet

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.core.Parse
import app.xgo.captain.core.Store
import app.xgo.captain.format.Fmt
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.Toasts
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WalletController(
    private val store: Store,
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val toasts: Toasts,
) {
    /** Runs [block] on the IO dispatcher. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Session generation, incremented only by open(). Coroutines capture it and discard their
     * result if it has changed, so replies from an earlier open never land in freshly reset state.
     */
    private var gen: Int = 0
    /**
     * Week index that loadWeek requests next. It becomes the returned week + 1 after each page and
     * goes back to 0 on open and reloadTx.
     */
    private var nextWeek: Int = 0
    /**
     * Last successful recipient lookup. doSubmit does nothing without it, and any input change,
     * cancel or clearIntents drops it.
     */
    private var preview: Preview? = null
    var hasMore by mutableStateOf(true); private set
    var weeks by mutableStateOf<List<TxWeek>>(emptyList()); private set
    var loadingTx by mutableStateOf(false); private set
    var txErr by mutableStateOf<String?>(null); private set
    var chartOn by mutableStateOf(false); private set
    /**
     * First is today's figures, second is the totals. It stays null until loadStats succeeds.
     */
    var stats by mutableStateOf<Pair<StatsPart, StatsPart>?>(null); private set
    var transfersOn by mutableStateOf(false); private set
    var xfer by mutableStateOf(XferUi()); private set
    var topup by mutableStateOf(TopupUi()); private set

    /**
     * driverId is captured when the preview starts so doSubmit can refuse if the account has
     * changed. amount is the value parsed at preview time, not re-read from the form.
     */
    private data class Preview(
        val recipientId: Long,
        val name: String,
        val scopes: JSONObject,
        val driverId: Long?,
        val amount: Long,
    )

    /**
     * open() does not reset topup or transfersOn.
     */
    fun open() {
        /**
         * gen must be bumped before the loads so they capture the new value. loadingTx is forced
         * false because loadWeek returns early while it is true, which would otherwise block the
         * first page.
         */
        val my = ++gen; nextWeek = 0; hasMore = true; weeks = emptyList(); loadingTx = false; txErr = null; chartOn = false; stats = null; xfer = XferUi(); preview = null
        refresh(my); loadWeek(my); loadStats(my)
    }

    /**
     * Wallet parse failures leave the store unchanged, and all errors are swallowed silently.
     */
    private fun refresh(my: Int) {
        scope.launch {
            try {
                val data = io { api.get("/captain/wallet", 1) }.data
                if (my != gen) return@launch
                val w = Parse.wallet(data) ?: return@launch
                store.set { it.copy(wallet = w) }
                // A non-null feature flag in the store wins. For example, with features null and
                // transfers_enabled true in the response, transfers are on.
                refreshTransfer(store.get().features?.transfer ?: data.optBoolean("transfers_enabled", false))
            } catch (_: Exception) { }
        }
    }

    /**
     * Each part truncates trips, cash and earnings from doubles. A missing key gives NaN, which
     * toLong turns into 0, while a missing "today" or "total" object throws and leaves stats null.
     */
    private fun loadStats(my: Int) {
        scope.launch {
            try {
                val v = io { api.get("/captain/stats", 0) }.data
                if (my != gen) return@launch
                fun part(k: String) = v.getJSONObject(k).let { StatsPart(it.optDouble("trips").toLong(), it.optDouble("cash").toLong(), it.optDouble("earnings").toLong()) }
                stats = part("today") to part("total")
            } catch (_: Exception) { }
        }
    }

    /** Notifications — marked read on the server first, then locally. */
    fun readAll() {
        // Local state changes only after the server call succeeds. Every still-unread notification
        // gets the same ISO-8601 stamp and unread becomes 0, and a null wallet is returned
        // unchanged.
        scope.launch {
            try { io { api.post("/captain/notifications/read") } } catch (_: Exception) { return@launch }
            try {
                val stamp = Instant.now().toString()
                store.set { s ->
                    val w = s.wallet ?: return@set s
                    val notifs = w.notifications.map { n -> if (n.readAt == null) n.copy(readAt = stamp) else n }
                    s.copy(wallet = w.copy(notifications = notifs, unread = 0))
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * The checks run on a snapshot before launching, so an unknown id or an already-read
     * notification sends no request.
     */
    fun readOne(id: Long) {
        val wallet = store.get().wallet ?: return
        val n = wallet.notifications.firstOrNull { it.id == id } ?: return
        if (n.readAt != null) return
        scope.launch {
            try { io { api.post("/captain/notifications/read", JSONObject().put("ids", JSONArray().put(id))) } } catch (_: Exception) { return@launch }
            try {
                val stamp = Instant.now().toString()
                store.set { s ->
                    val w = s.wallet ?: return@set s
                    val notifs = w.notifications.map { if (it.id == id) it.copy(readAt = stamp) else it }
                    // unread is clamped at 0, and a null value counts as 1. For example, 3 becomes
                    // 2 and null becomes 0.
                    s.copy(wallet = w.copy(notifications = notifs, unread = maxOf(0, (w.unread ?: 1) - 1)))
                }
            } catch (_: Exception) { }
        }
    }

    // ---- Activity ----
    fun more() { loadWeek(gen) }

    /**
     * gen is not bumped here, so in-flight requests for the current session still apply. It clears
     * loaded pages and restarts from week 0.
     */
    private fun reloadTx() {
        val my = gen; nextWeek = 0; hasMore = true; weeks = emptyList(); loadWeek(my)
    }

    /**
     * loadingTx allows one page request at a time. A successful page is appended and sets hasMore
     * from the server. A failure shows the ApiError text or a fallback message.
     */
    private fun loadWeek(my: Int) {
        if (loadingTx) return
        loadingTx = true
        scope.launch {
            try {
                val data = io { api.get("/captain/wallet/tx?week=$nextWeek", 1) }.data
                val w = TxWeek.parse(data)
                // Parsing happens before the generation check, but a parse failure for an old
                // session is also dropped, by the check in the catch.
                if (my != gen) return@launch
                weeks = weeks + w; nextWeek = w.week + 1; hasMore = w.hasMore; txErr = null
            } catch (e: Exception) {
                if (my != gen) return@launch
                txErr = (e as? ApiError)?.text ?: "ما قدرنا نجيب الحركات"
            } finally { if (my == gen) loadingTx = false }
        }
    }

    fun toggleChart() { chartOn = !chartOn }

    /**
     * The label holds two server times separated by '|', each trimmed and formatted as day-month.
     * For example, "A|B" shows as "dA – dB". A single part, or an empty second part, falls back to
     * the raw label.
     */
    fun weekLabel(w: TxWeek): String {
        val parts = w.label.split('|').map { Fmt.dayMonth(Fmt.parseServerTime(it.trim())) }
        return if (parts.size > 1 && parts[1].isNotEmpty()) "${parts[0]} – ${parts[1]}" else w.label
    }

    // ---- Top-up ----
    fun openTopup() {
        // Content is filled only when "ready" is true and a code is present; otherwise notReady is
        // set. A JSON null and an empty string both count as no code.
        topup = TopupUi()
        scope.launch {
            try {
                val c = io { api.get("/captain/wallet/topup", 1) }.data
                val code = if (c.isNull("code")) null else c.optString("code").takeIf { it.isNotEmpty() }
                // The bonus percentage is clamped, so 150 becomes 100 and -5 becomes 0.
                topup = if (c.optBoolean("ready") && code != null) topup.copy(
                    loading = false,
                    name = if (c.isNull("name")) null else c.optString("name"),
                    code = code,
                    bonusPct = c.optInt("topup_bonus_pct", 0).coerceIn(0, 100),
                ) else topup.copy(loading = false, notReady = true)
            } catch (e: Exception) {
                topup = topup.copy(loading = false, loadError = (e as? ApiError)?.text ?: "ما قدرنا نجيب بيانات الشحن")
            }
        }
    }

    /**
     * Marks the code as copied and shows a confirmation toast.
     */
    fun copied() { topup = topup.copy(copied = true); toasts.show("انتسخ رمز شام كاش") }

    /**
     * waBusy is cleared in finally on every path. Success only shows a toast, while a failure
     * shows the ApiError text or a fallback.
     */
    fun shamQr() {
        topup = topup.copy(waBusy = true, error = null)
        scope.launch {
            try {
                io { api.post("/captain/wallet/topup/shamqr") }
                toasts.show("راجع واتساب — باركود شام كاش جايك")
            } catch (e: Exception) {
                topup = topup.copy(error = (e as? ApiError)?.text ?: "ما زبط — جرّب تاني")
            } finally { topup = topup.copy(waBusy = false) }
        }
    }

    /**
     * Upload a receipt. [read] reads the file bytes (runs on IO); [size] is the already-known
     * file size so client-side gates reject before any byte is read.
     */
    fun uploadReceipt(name: String, type: String?, size: Long, read: () -> ByteArray, close: () -> Unit) {
        // The gate uses only the name, type and size, so a rejected file is never read.
        val gate = WalletLogic.receiptFileError(name, type, size)
        if (gate != null) { topup = topup.copy(error = gate); return }
        topup = topup.copy(pdfBusy = true, progress = 0f, error = null)
        scope.launch {
            try {
                // Reading and uploading both run on IO. Each progress callback launches onto scope
                // to update topup. The content type is always application/pdf, whatever type was
                // passed.
                val bytes = io(read)
                io {
                    api.upload("/captain/wallet/receipt", bytes, "application/pdf") { p ->
                        scope.launch { topup = topup.copy(progress = p) }
                    }
                }
                // close is called only after a successful upload. A failure resets progress to
                // null.
                topup = topup.copy(progress = 1f); close()
                toasts.show("انبعت الوصل للإدارة — رح يتضاف رصيدك بعد المراجعة")
            } catch (e: Exception) {
                topup = topup.copy(progress = null, error = (e as? ApiError)?.text ?: "ما زبط الرفع — جرّب تاني")
            } finally { topup = topup.copy(pdfBusy = false) }
        }
    }

    private fun driverId(): Long? = store.get().driver?.id

    /** Wipe every captain's parked transfer intent + cached preview + transfer form, bumping the
     *  account generation so a still-running preview/submit can't settle onto the next account. */
    private var accountGen = 0
    /**
     * Bumped on every input change, cancel, new preview and clearIntents. doPreview ignores
     * replies whose captured value no longer matches.
     */
    private var previewGen = 0
    fun clearIntents() {
        accountGen++; previewGen++; preview = null; xfer = XferUi()
        val ed = prefs.edit()
        // This removes intents for every driver id, not only the current one, and apply() writes
        // asynchronously.
        for (k in prefs.all.keys.filter { it.startsWith("captain_transfer_intent:") }) ed.remove(k)
        ed.apply()
    }

    /** Idempotency key persisted per captain: a transfer that DROPPED after it left the device can't
     *  be replayed under a fresh key once the app is killed + reopened (which would double-send). */
    private data class Intent(val key: String, val recipientId: Long, val recipientName: String, val amount: Long, val scopes: JSONObject)

    /**
     * One key per driver, "anon" when there is no driver. For example, id 42 gives
     * "captain_transfer_intent:42".
     */
    private fun intentKey(d: Long?) = "captain_transfer_intent:${d ?: "anon"}"

    /**
     * Malformed JSON or a missing key, recipientId or amount yields null. recipientName defaults
     * to empty and scopes to an empty object.
     */
    private fun loadIntent(d: Long?): Intent? = runCatching {
        prefs.getString(intentKey(d), null)?.let { o ->
            val j = JSONObject(o)
            Intent(j.getString("key"), j.getLong("recipientId"), j.optString("recipientName"), j.getLong("amount"), j.optJSONObject("scopes") ?: JSONObject())
        }
    }.getOrNull()

    /**
     * Passing null removes the stored intent instead of writing one.
     */
    private fun saveIntent(d: Long?, i: Intent?) {
        val ed = prefs.edit()
        if (i == null) ed.remove(intentKey(d)) else ed.putString(intentKey(d), JSONObject()
            .put("key", i.key).put("recipientId", i.recipientId).put("recipientName", i.recipientName)
            .put("amount", i.amount).put("scopes", i.scopes).toString())
        ed.apply()
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters.
     */
    private fun newKey(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- Send (preview → confirm), idempotent ----
    fun onXferInput(phone: String? = null, amount: String? = null) {
        // Any edit invalidates the cached preview and bumps previewGen so a preview still in
        // flight is ignored. A null argument keeps the current field.
        preview = null; previewGen++
        val x = xfer
        xfer = x.copy(phone = phone ?: x.phone, amount = amount ?: x.amount, recipient = null, amountView = null)
    }

    fun cancelXfer() { preview = null; previewGen++; xfer = xfer.copy(recipient = null, amountView = null) }

    private fun errorLine(t: String?) { xfer = xfer.copy(error = t) }

    /**
     * Validation runs in order: phone shape, then amount, then balance. The amount must be digits
     * only, so "1,000" or "-5" is rejected. A digit string too long for Long also fails, because
     * toLongOrNull returns null. The balance check runs only when a wallet is loaded.
     */
    fun doPreview() {
        if (xfer.busy) return
        val phone = xfer.phone.trim()
        val amt = if (xfer.amount.trim().matches(Regex("\\d+"))) xfer.amount.trim().toLongOrNull() else null
        if (!WalletLogic.looksLikeSyrianMobile(phone)) { errorLine("رقم الموبايل مو صحيح — اكتبه متل 09XXXXXXXX"); return }
        if (amt == null || amt <= 0) { errorLine("المبلغ لازم يكون رقم صحيح أكبر من صفر"); return }
        store.get().wallet?.let { w -> if (amt > w.balance) { errorLine("المبلغ أكبر من رصيدك"); return } }
        val dAtStart = driverId(); val myPrev = ++previewGen
        xfer = xfer.copy(busy = true, error = null)
        scope.launch {
            try {
                val data = io { api.post("/captain/wallet/transfers/preview", JSONObject().put("phone", phone)) }.data
                // The success path also drops the reply if the driver changed, but the error path
                // checks only previewGen.
                if (myPrev != previewGen || driverId() != dAtStart) return@launch
                val r = data.getJSONObject("recipient")
                preview = Preview(r.getLong("id"), r.optString("name"), data.optJSONObject("expected_scopes") ?: JSONObject(), dAtStart, amt)
                // U+2066 and U+2069 are Unicode directional isolate marks. They keep the masked
                // phone left-to-right inside right-to-left text.
                xfer = xfer.copy(recipient = "${r.optString("name")} · \u2066${r.optString("phone_masked")}\u2069",
                    amountView = Fmt.num(amt))
            } catch (e: Exception) {
                if (myPrev != previewGen) return@launch
                preview = null
                xfer = xfer.copy(error = (e as? ApiError)?.text ?: "صار غلط — جرّب تاني",
                    recipient = null, amountView = null)
            } finally { xfer = xfer.copy(busy = false) }
        }
    }

    /** Reconcile a previously-parked intent against the server status endpoint. Returns "settled",
     *  "missing" (provably did not happen — safe to replay), "stale" (account changed meanwhile),
     *  or throws (ambiguous). */
    private suspend fun reconcile(intent: Intent): String {
        // Captures the account so a reply arriving after an account switch returns "stale" without
        // clearing or applying anything. Any success clears the stored intent and applies the
        // status as a result. A 404 means "missing", and every other ApiError is rethrown.
        val d = driverId(); val my = accountGen
        fun current() = my == accountGen && driverId() == d
        return try {
            val st = io { api.get("/captain/wallet/transfers/${URLEncoder.encode(intent.key, "UTF-8")}", 0) }.data
            if (!current()) return "stale"
            saveIntent(d, null)
            applyResult(st, reconciled = true)
            "settled"
        } catch (e: ApiError) { if (e.status == 404) (if (current()) "missing" else "stale") else throw e }
    }

    /**
     * A missing balance becomes 0, because NaN converts to 0, and an empty formatted string
     * becomes null. A null wallet stays null. It then reloads the wallet and transactions, clears
     * the error and resets the transfer form.
     */
    private fun applyResult(r: JSONObject, reconciled: Boolean) {
        store.set { s ->
            s.copy(wallet = s.wallet?.copy(
                balance = r.optDouble("balance").toLong(),
                formatted = r.optString("formatted").ifEmpty { null },
            ))
        }
        refresh(gen); reloadTx()
        errorLine(null)
        toasts.show(if (reconciled) "التحويل كان تم فعلاً" else "تم التحويل")
        preview = null
        xfer = XferUi()
    }

    /**
     * Needs a preview, an idle form and the same driver that made the preview.
     */
    fun doSubmit() {
        val p = preview ?: return
        if (xfer.busy) return
        if (driverId() != p.driverId) return
        val d = p.driverId; val my = accountGen
        fun current() = my == accountGen && driverId() == d
        xfer = xfer.copy(busy = true)
        scope.launch {
            try {
                // ONE parked, durable intent per captain. A DIFFERENT leftover blocks new sends until
                // provably reconciled; the SAME recipient+amount reuses the key for genuine retries.
                val intent = loadIntent(d).let { pending ->
                    if (pending == null || (pending.recipientId == p.recipientId && pending.amount == p.amount)) {
                        // With no pending intent, a new key is made. A pending intent with the
                        // same recipient and amount keeps its key so the server can treat the
                        // retry as a duplicate.
                        pending ?: Intent(newKey(), p.recipientId, p.name, p.amount, p.scopes)
                    } else {
                        // If reconcile throws, the pending intent stays stored and the user is
                        // asked to retry with the same amount.
                        val s = try { reconcile(pending) } catch (_: Exception) { if (current()) errorLine("ما وصل الرد — اضغط «حوّل» مرة تانية بنفس المبلغ وما رح ينصرف مرتين"); return@launch }
                        if (!current()) return@launch
                        // Only a provably missing transfer continues. Note that the pending intent
                        // is what gets posted, not the current preview.
                        if (s != "missing") return@launch   // settled (cleared + applied) or stale
                        pending
                    }
                }
                try {
                    // The intent is saved before posting, so if the app is killed mid-request the
                    // key survives for the next try.
                    saveIntent(d, intent)
                    val data = io {
                        api.post("/captain/wallet/transfers", JSONObject()
                            .put("recipientId", intent.recipientId).put("amount", intent.amount)
                            .put("idemKey", intent.key).put("expectedScopes", intent.scopes))
                    }.data
                    if (!current()) return@launch
                    saveIntent(d, null)
                    // A server-flagged duplicate shows the "already done" toast.
                    applyResult(data, data.optBoolean("duplicate"))
                } catch (e: Exception) {
                    if (!current()) return@launch
                    val err = e as? ApiError
                    // Status 0 or 500 and above counts as unclear. For example, a 400 clears the
                    // intent and shows an error, while a 503 triggers reconcile. A non-ApiError
                    // exception counts as definite and also clears the intent.
                    val ambiguous = err != null && (err.status == 0 || err.status >= 500)
                    if (!ambiguous) { saveIntent(d, null); errorLine(err?.text ?: "صار غلط — جرّب تاني") }
                    else {
                        val s = try { reconcile(intent) } catch (_: Exception) { errorLine("ما وصل الرد — اضغط «حوّل» مرة تانية بنفس المبلغ وما رح ينصرف مرتين"); return@launch }
                        // A settled outcome is already applied by reconcile, and a stale one does
                        // nothing.
                        if (s == "missing") errorLine("ما وصل الرد — اضغط «حوّل» مرة تانية بنفس المبلغ وما رح ينصرف مرتين")
                    }
                }
            } finally { xfer = xfer.copy(busy = false) }
        }
    }

    /**
     * Reconciles any intent left for the current driver. A missing transfer shows its amount and
     * recipient and keeps the intent stored; other failures are swallowed.
     */
    private fun refreshTransfer(enabled: Boolean) {
        transfersOn = enabled
        val intent = loadIntent(driverId()) ?: return
        scope.launch {
            try {
                if (reconcile(intent) == "missing") {
                    errorLine("في تحويل ${Fmt.num(intent.amount)} ل.س لـ${intent.recipientName} ما اكتمل — أعد المحاولة")
                }
            } catch (_: Exception) { }
        }
    }
}
