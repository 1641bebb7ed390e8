/*
 * Runs the captain wallet's shop top-up flow and challenge list. A ShopContests holder fetches
 * recent shop top-ups and contests from the API into Compose state, and the composables below
 * render that state and call back through lambdas. A scanned shop code goes through scanned(),
 * which resets the sheet and asks the server for the shop and its per-charge ceiling. onAmount()
 * edits the amount, and send() posts the charge with the code and key that scanned() stored, so
 * scanned() must run before send(). All four state properties have private setters, so only the
 * holder's methods change them.
 */
package app.xgo.captain.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.format.Fmt
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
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
    /**
     * Recent shop top-ups from the last successful loadTopups(). The list is empty until a load
     * succeeds and keeps its old value if a later load throws.
     */
    var topups by mutableStateOf<List<ShopTopup>>(emptyList()); private set
    /** Whether shop charging is enabled; null until loaded. */
    var shopEnabled by mutableStateOf<Boolean?>(null); private set
    /**
     * Null means no load has finished yet. loadContests() writes either a parsed list or an empty
     * list, so once the first attempt ends this is never null again.
     */
    var contests: List<Contest>? by mutableStateOf(null); private set
    /**
     * The current shop sheet. scanned() replaces it whole, while onAmount() and send() update it
     * through copy(). Fields a copy does not name, such as shopName and max, carry over across
     * edits and retries.
     */
    var sheet by mutableStateOf(ShopSheet()); private set

    /** The last scanned shop code. */
    private var raw = ""
    /** Request key for this scan. New on each scan. */
    private var key = ""

    /**
     * Runs a blocking call on Dispatchers.IO and resumes in the calling coroutine's context.
     * Because of this, the state writes after each io { } happen back in the scope's context, not
     * in the IO pool.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Starts both loads as separate coroutines. They finish independently and neither waits for
     * the other.
     */
    fun refresh() { loadTopups(); loadContests() }

    /**
     * A missing "enabled" flag reads as false and a missing "items" array as an empty list. If
     * parsing an item throws, topups keeps its old value, but shopEnabled may already have been
     * updated by then.
     */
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

    /**
     * Missing fields fall back to the opt defaults (0, false or an empty string). Any failure
     * produces an empty list, which hides ContestsBox.
     */
    fun loadContests() {
        scope.launch {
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
        // The key is "s" plus the current millis plus the first six characters of a random UUID.
        // It is regenerated only here, so every send() from this sheet, including retries after an
        // error, carries the same key, and each new scan gets a new one.
        key = "s" + System.currentTimeMillis() + UUID.randomUUID().toString().take(6)
        // Resets the sheet before the request, so the amount, messages and sent flag from a
        // previous scan don't show while the new code is checked.
        sheet = ShopSheet()
        scope.launch {
            try {
                val d = io { api.post("/captain/wallet/shop/scan", JSONObject().put("t", code)) }.data
                // getJSONObject throws when "shop" is absent, which lands in the catch and shows
                // an error instead of an empty shop card. A missing "max" becomes 0, which send()
                // treats as no ceiling.
                val shop = d.getJSONObject("shop")
                sheet = ShopSheet(loading = false, shopName = shop.optString("name"),
                    shopArea = shop.optString("area"), max = d.optLong("max", 0))
            } catch (e: Exception) {
                // Prefers the server's ApiError text. Any other exception shows the fixed fallback
                // message.
                sheet = ShopSheet(loading = false,
                    error = (e as? ApiError)?.text ?: "ما قدرنا نتأكد من الباركود")
            }
        }
    }

    /** The amount field on the shop sheet. Digits only. */
    fun onAmount(v: String) {
        // Keeps ASCII and Arabic-Indic digits, drops everything else and caps the result at nine
        // characters, so the parsed amount stays well inside a Long. Clearing msg removes a stale
        // validation message as soon as the captain edits.
        val d = v.filter { it.isDigit() || it in '٠'..'٩' }
        sheet = sheet.copy(amount = d.take(9), msg = null)
    }

    /** Post the shop charge. The key stays the same across retries on this sheet. */
    fun send() {
        // Maps Arabic-Indic digits to ASCII by their offset from '٠'. For example, '٣' - '٠' is 3
        // and '0' + 3 is '3', so "٥٠٠" parses as 500. An empty field gives null.
        val amt = sheet.amount.map { if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("").toLongOrNull()
        if (amt == null || amt <= 0) { sheet = sheet.copy(msg = "اكتب مبلغ صحيح"); return }
        // Rejects only when a ceiling exists and the amount exceeds it. With max 50000, an amount
        // of 60000 makes "50000 in 1 until 60000" true and stops here. An amount of 50000 passes
        // because the range ends at 49999. A max of 0 never matches.
        if (sheet.max in 1 until amt) {
            sheet = sheet.copy(msg = "أعلى مبلغ للشحنة الواحدة ${Fmt.num(sheet.max)} ل.س")
            return
        }
        // This guard runs after validation, so an invalid amount still shows its message while a
        // request is in flight. A valid tap while busy does nothing, which keeps one request at a
        // time per sheet.
        if (sheet.busy) return
        sheet = sheet.copy(busy = true, msg = "عم نشحن…")
        scope.launch {
            try {
                val d = io {
                    api.post("/captain/wallet/shop/topup",
                        JSONObject().put("t", raw).put("amount", amt).put("key", key))
                }.data
                // Takes amount, bonus and balance from the response, falling back to the requested
                // amount, 0 and 0. The copy is made from the sheet as it stands at completion, so
                // it keeps the shop fields.
                sheet = sheet.copy(busy = false, msg = null, sent = true,
                    doneAmount = d.optLong("amount", amt), bonus = d.optLong("bonus", 0),
                    balance = d.optLong("balance", 0))
                // Reloading top-ups makes the new charge show in ShopBox's history. statusNow() is
                // the callback passed in by the owner.
                loadTopups(); statusNow()
            } catch (e: Exception) {
                // On failure, sent stays false and the key is unchanged, so tapping send again
                // retries with the same key.
                sheet = sheet.copy(busy = false,
                    msg = (e as? ApiError)?.text ?: "ما زبط — جرّب كمان مرة")
            }
        }
    }

    companion object {
        /**
         * Shape of a shop code: the literal prefix with an escaped dot, then 1–9 digits, a dot,
         * 1–6 digits, a dot, and exactly 12 characters from letters, digits, '_' and '-'.
         */
        val SHOP_RE = Regex("XGOS1\\.\\d{1,9}\\.\\d{1,6}\\.[A-Za-z0-9_-]{12}")
    }
}

/** بطاقة موحّدة لكل من كرت المحلات وكرت المسابقات. */
@Composable
private fun ShopCard(content: @Composable () -> Unit) {
    // Shared card frame: a full-width rounded surface with a 1dp border and 10dp spacing between
    // children, used by both ShopBox and ContestsBox.
    val c = Xgo.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface, RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * صندوق «الشحن من المحلات»: زر المسح يظهر عند showScan، وآخر ست عمليات
 * تُعرض كسجل؛ يُخفى الصندوق إذا لا هذا ولا ذاك.
 */
@Composable
fun ShopBox(showScan: Boolean, items: List<ShopTopup>, onScan: () -> Unit) {
    val c = Xgo.colors
    // Nothing renders when the scan button is off and there is no history.
    if (!showScan && items.isEmpty()) return
    ShopCard {
        Text(
            "\ud83c\udfea \u0627\u0644\u0634\u062d\u0646 \u0645\u0646 \u0627\u0644\u0645\u062d\u0644\u0627\u062a",
            color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "\u0631\u0648\u062d \u0639\u0644\u0649 \u0645\u062d\u0644 \u0634\u062d\u0646 \u0645\u0639\u062a\u0645\u062f\u060c \u0627\u0645\u0633\u062d \u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f \u064a\u0644\u064a \u0628\u0627\u0644\u0645\u062d\u0644 \u0648\u0627\u0643\u062a\u0628 \u0627\u0644\u0645\u0628\u0644\u063a \u2014 \u0628\u064a\u0646\u0636\u0627\u0641 \u0644\u0631\u0635\u064a\u062f\u0643 \u0641\u0648\u0631\u0627\u064b\u060c \u0648\u0627\u062f\u0641\u0639\u0648 \u0643\u0627\u0634 \u0644\u0644\u0645\u062d\u0644.",
            color = c.ink2, fontSize = 14.sp, lineHeight = 22.sp,
        )
        if (showScan) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(c.brand, RoundedCornerShape(14.dp))
                    .clickable(onClick = onScan),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("📷", fontSize = 18.sp)
                Text(
                    "\u0634\u062d\u0646 \u0645\u0646 \u0645\u062d\u0644",
                    color = c.onBrand, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // Shows only the first six entries, in the order received. "confirmed" gets a tinted
        // border, "rejected" and "expired" are dimmed to 70% opacity, and any other status renders
        // plain.
        items.take(6).forEach { tp ->
            val ok = tp.status == "confirmed"
            val dim = if (tp.status == "rejected" || tp.status == "expired") 0.7f else 1f
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(dim)
                    .border(
                        BorderStroke(1.dp, if (ok) c.ok.copy(alpha = 0.5f) else c.line),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(tp.shopName, color = c.ink, fontWeight = FontWeight.Bold)
                    if (tp.shopArea.isNotEmpty()) {
                        Text(tp.shopArea, color = c.ink2, fontSize = 13.sp)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The amount and currency sit between Unicode isolate marks (U+2066…U+2069),
                    // so they keep their order inside bidirectional text.
                    Text("\u2066${Fmt.num(tp.amount)} \u0644.\u0633\u2069", color = c.ink, fontWeight = FontWeight.Bold)
                    Text(tp.statusAr, color = c.ink2, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * محتوى شريحة الشحن من محل: حالة التحميل أو الخطأ، وإلا بطاقة المحل
 * مع إدخال المبلغ وزر الإرسال، أو نتيجة الشحن بعد الإرسال.
 */
@Composable
fun ShopSheetBody(s: ShopSheet, onAmount: (String) -> Unit, onSend: () -> Unit) {
    val c = Xgo.colors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The when checks loading before error and error before content. So the loading text wins
        // while a scan is being checked, even if a previous sheet had an error.
        when {
            s.loading -> Text(
                "\u0639\u0645 \u0646\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0645\u062d\u0644\u2026",
                color = c.ink2, fontSize = 14.sp,
            )
            s.error != null -> Text(
                "⚠️ ${s.error}",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.dangerSoft, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                color = c.danger, fontWeight = FontWeight.Bold,
            )
            else -> {
                // بطاقة المحل.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(52.dp).background(c.brand, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("🏪", fontSize = 24.sp) }
                    Column {
                        Text(s.shopName, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // Falls back to a fixed label when the server returned no area.
                        Text(
                            s.shopArea.ifEmpty { "\u0645\u062d\u0644 \u0634\u062d\u0646 \u0645\u0639\u062a\u0645\u062f" },
                            color = c.ink2, fontSize = 14.sp,
                        )
                    }
                }
                if (s.sent) {
                    // The bonus clause is appended only when bonus is positive. A zero bonus
                    // leaves just the amount and shop name.
                    val ok = "\u2705 \u0627\u0646\u0634\u062d\u0646 ${Fmt.num(s.doneAmount)} \u0644.\u0633 \u0645\u0646 \u00ab${s.shopName}\u00bb" +
                            if (s.bonus > 0) " + \u0647\u062f\u064a\u0629 ${Fmt.num(s.bonus)}" else ""
                    Text(
                        ok,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(c.ok.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        color = c.ok, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        "\u0631\u0635\u064a\u062f\u0643 \u0647\u0644\u0642 ${Fmt.num(s.balance)} \u0644.\u0633. \u0627\u062f\u0641\u0639 ${Fmt.num(s.doneAmount)} \u0644.\u0633 \u0643\u0627\u0634 \u0644\u0644\u0645\u062d\u0644 \u0647\u0644\u0642.",
                        color = c.ink, lineHeight = 24.sp,
                    )
                    Text(
                        "\u0625\u0630\u0627 \u0645\u0627 \u062f\u0641\u0639\u062a\u060c \u0627\u0644\u0645\u062d\u0644 \u0628\u064a\u0642\u062f\u0631 \u064a\u0631\u062c\u0651\u0639 \u0627\u0644\u0634\u062d\u0646\u0629 \u0648\u0628\u062a\u0646\u0633\u062d\u0628 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643.",
                        color = c.ink2, fontSize = 14.sp,
                    )
                } else {
                    Text(
                        "\u0642\u062f\u064a\u0634 \u0628\u062f\u0643 \u062a\u0634\u062d\u0646\u061f",
                        color = c.ink, fontWeight = FontWeight.Bold,
                    )
                    if (s.max > 0) {
                        Text(
                            "\u0644\u062d\u062f ${Fmt.num(s.max)} \u0644.\u0633 \u0628\u0627\u0644\u0645\u0631\u0629",
                            color = c.ink2, fontSize = 13.sp,
                        )
                    }
                    // Forces left-to-right layout for the field whatever the surrounding
                    // direction, so digits and the cursor run left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        BasicTextField(
                            value = s.amount,
                            onValueChange = onAmount,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .background(c.surface, RoundedCornerShape(14.dp))
                                .border(BorderStroke(2.dp, c.lineStrong), RoundedCornerShape(14.dp)),
                            textStyle = TextStyle(color = c.ink, fontSize = 20.sp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            cursorBrush = SolidColor(c.ink),
                            decorationBox = { inner ->
                                Box(
                                    modifier = Modifier.padding(horizontal = 16.dp).heightIn(min = 52.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The placeholder is drawn only while the field is empty. It
                                    // comes before inner(), so the typed text and cursor draw on
                                    // top of it.
                                    if (s.amount.isEmpty()) {
                                        Text(
                                            "\u0627\u0644\u0645\u0628\u0644\u063a (\u0644.\u0633)",
                                            color = c.ink2, fontSize = 18.sp,
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                    }
                    // The button is disabled and dimmed while busy. send() checks busy as well, so
                    // a double post is blocked both here and in the holder.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (s.busy) 0.55f else 1f)
                            .heightIn(min = 56.dp)
                            .background(c.capPriBg, RoundedCornerShape(14.dp))
                            .clickable(enabled = !s.busy, onClick = onSend),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "\ud83d\udcb3 \u0627\u0634\u062d\u0646 \u0647\u0644\u0642",
                            color = c.capPriInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // msg appears under both the form and the result. It carries validation errors,
                // the in-progress text and send failures.
                s.msg?.let {
                    Text(it, modifier = Modifier.fillMaxWidth(), color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** كروت المسابقات مع شريط التقدّم لكل مسابقة. */
@Composable
fun ContestCards(list: List<Contest>) {
    val c = Xgo.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        list.forEach { ct ->
            val frac = if (ct.target > 0) (ct.rides.toFloat() / ct.target).coerceIn(0f, 1f) else 1f
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (ct.reached) c.brand.copy(alpha = 0.1f) else c.surface, RoundedCornerShape(16.dp))
                    .border(
                        BorderStroke(if (ct.reached) 1.5.dp else 1.dp, if (ct.reached) c.brand else c.line),
                        RoundedCornerShape(16.dp),
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        ct.title,
                        modifier = Modifier.weight(1f),
                        color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    // Contests of type "pct" get one icon and every other type gets the other,
                    // followed by the server's prize text.
                    Text(
                        (if (ct.type == "pct") "📉 " else "🎁 ") + ct.prizeText,
                        color = c.ink2, fontSize = 13.sp,
                    )
                }
                // شريط التقدّم.
                Box(
                    modifier = Modifier.fillMaxWidth().height(12.dp)
                        .clip(RoundedCornerShape(6.dp)).background(c.line),
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(frac).height(12.dp)
                            .clip(RoundedCornerShape(6.dp)).background(c.brand),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "\u2066${Fmt.num(ct.rides.coerceAtMost(ct.target).toLong())} / ${Fmt.num(ct.target.toLong())}\u2069",
                        color = c.ink, fontSize = 15.sp,
                    )
                    // The status string from the server is shown as-is, taking the remaining row
                    // width.
                    Text(ct.status, modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                }
                Text(
                    "\u0645\u0646 \u2066${ct.startSy}\u2069 \u0644\u0640 \u2066${ct.endSy}\u2069",
                    color = c.ink2, fontSize = 12.5.sp,
                )
            }
        }
    }
}

/** صندوق المسابقات (يُخفى عند غياب مسابقات). */
@Composable
fun ContestsBox(list: List<Contest>?, onOpen: () -> Unit) {
    val c = Xgo.colors
    // Both null (not loaded yet) and empty (no contests, or a failed load) hide the box.
    if (list.isNullOrEmpty()) return
    ShopCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "\ud83c\udfc6 \u0627\u0644\u0645\u0633\u0627\u0628\u0642\u0627\u062a",
                modifier = Modifier.weight(1f), color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            )
            // The padding comes after clickable, so the 6dp padding is part of the tappable area
            // that calls onOpen.
            Text(
                "\u0627\u0644\u0645\u0631\u0627\u062a\u0628 \u203a",
                modifier = Modifier.clickable(onClick = onOpen).padding(6.dp),
                color = c.brandInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
        ContestCards(list)
    }
}
