package app.xgo.captain.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.format.Fmt
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/** Charging via a partner shop QR code, plus the captain's challenges and their progress. */
class ShopContests(
    private val api: Api,
    private val scope: CoroutineScope,
    private val toasts: Toasts,
    private val statusNow: () -> Unit,
) {
    var topups by mutableStateOf<List<ShopTopup>>(emptyList()); private set
    /** Whether shop charging is enabled; null until loaded. */
    var shopEnabled by mutableStateOf<Boolean?>(null); private set
    var contests: List<Contest>? by mutableStateOf(null); private set
    var sheet by mutableStateOf(ShopSheet()); private set

    /** The last scanned shop code. */
    private var raw = ""
    /** Request key for this scan. New on each scan. */
    private var key = ""

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    fun refresh() { loadTopups(); loadContests() }

    fun loadTopups() {
        scope.launch {
            try {
                val d = io { api.get("/captain/wallet/shop/topups", 0) }.data
                shopEnabled = d.optBoolean("enabled", false)
                val arr = d.optJSONArray("items")
                topups = if (arr == null) emptyList()
                else (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ShopTopup(o.optLong("id"), o.optLong("amount"), o.optString("status"),
                        o.optString("status_ar"), o.optString("shop_name"), o.optString("shop_area"))
                }
            } catch (e: Exception) { /* keep last good state */ }
        }
    }

    fun loadContests() {
        scope.launch {
            // On failure the list becomes empty rather than keeping the old one. Null only means
            // it has not been loaded yet.
            contests = try {
                val arr = io { api.get("/captain/contests", 0) }.data.optJSONArray("items")
                if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Contest(o.optLong("id"), o.optString("title"), o.optString("type"),
                        o.optInt("target"), o.optInt("rides"), o.optBoolean("reached"),
                        o.optString("prize_text"), o.optString("status"),
                        o.optString("start_sy"), o.optString("end_sy"))
                }
            } catch (e: Exception) { emptyList() }
        }
    }

    /**
     * A shop QR was scanned. Validate it to show the shop and the ceiling. Nothing
     * fills up yet -- the captain confirms the amount first.
     */
    fun scanned(code: String) {
        raw = code
        // Made fresh for each scan, so a new code never reuses the key of an earlier sheet.
        key = "s" + System.currentTimeMillis() + UUID.randomUUID().toString().take(6)
        // Clears the previous shop and amount before the scan result arrives.
        sheet = ShopSheet()
        scope.launch {
            try {
                val d = io { api.post("/captain/wallet/shop/scan", JSONObject().put("t", code)) }.data
                val shop = d.getJSONObject("shop")
                sheet = ShopSheet(open = false, shopName = shop.optString("name"),
                    shopArea = shop.optString("area"), max = d.optLong("max", 0))
            } catch (e: Exception) {
                sheet = ShopSheet(open = false,
                    scanError = (e as? ApiError)?.text ?: "ما قدرنا نتأكد من الباركود")
            }
        }
    }

    /** The amount field on the shop sheet. Digits only. */
    fun onAmount(v: String) {
        // Both ASCII and Arabic-Indic digits are kept. Capping at 9 digits keeps the parsed amount
        // below 1,000,000,000, well inside Long.
        val d = v.filter { it.isDigit() || it in '٠'..'٩' }
        sheet = sheet.copy(amount = d.take(9), message = null)
    }

    /** Post the shop charge. The key stays the same across retries on this sheet. */
    fun send() {
        // Arabic-Indic digits are mapped to ASCII before parsing, so "١٢٠" becomes 120. An empty
        // field yields null and is rejected below.
        val amt = sheet.amount.map { if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("").toLongOrNull()
        if (amt == null || amt <= 0) { sheet = sheet.copy(message = "اكتب مبلغ صحيح"); return }
        // A max of 0 means no ceiling was loaded, so the check applies only when max is at least
        // 1. With max 50000, an amount of 60000 is refused here.
        if (sheet.max in 1 until amt) {
            sheet = sheet.copy(message = "أعلى مبلغ للشحنة الواحدة ${Fmt.num(sheet.max)} ل.س")
            return
        }
        // Validation runs first, so a bad amount still shows its message while a charge is already
        // in flight.
        if (sheet.busy) return
        sheet = sheet.copy(busy = true, message = "عم نشحن…")
        scope.launch {
            try {
                val d = io {
                    api.post("/captain/wallet/shop/topup",
                        JSONObject().put("t", raw).put("amount", amt).put("key", key))
                }.data
                // Credited falls back to the requested amount if the response omits it.
                sheet = sheet.copy(busy = false, message = null, done = true,
                    credited = d.optLong("amount", amt), bonus = d.optLong("bonus", 0),
                    balance = d.optLong("balance", 0))
                loadTopups(); statusNow()
            } catch (e: Exception) {
                sheet = sheet.copy(busy = false,
                    message = (e as? ApiError)?.text ?: "ما زبط — جرّب كمان مرة")
            }
        }
    }

    companion object {
        /**
         * Matches XGOS1, then 1–9 digits, then 1–6 digits, then 12 letters, digits, '_' or '-',
         * separated by dots.
         */
        val SHOP_RE = Regex("XGOS1\\.\\d{1,9}\\.\\d{1,6}\\.[A-Za-z0-9_-]{12}")
    }
}
