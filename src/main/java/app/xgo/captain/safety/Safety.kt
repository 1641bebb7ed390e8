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
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.min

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
    /**
     * url is what QrArt encodes into the image; sub is car and plate joined with " · " after
     * dropping empty ones, so a captain with only a plate gets just the plate.
     */
    data class Qr(val url: String, val name: String, val sub: String)
    /**
     * mine stays null when the server sends is_my_customer as JSON null, which CustBody shows as a
     * neutral banner instead of a yes or no verdict.
     */
    data class Cust(val name: String, val guest: Boolean, val rides: Long, val mine: Boolean?)

    var unread by mutableStateOf(0); private set    // عدد الإشعارات غير المقروءة
    /**
     * Notes held in memory, highest id first. poll caps the list at 60 and openInbox replaces it
     * wholesale; poll compares against it by id to find which fetched notes are new.
     */
    private var items: List<Note> = emptyList()
    private var lastId = 0L                          // أعلى id وصلنا
    private var primed = false                       // أول استقصاء يسجّل فقط (لا تنبيه على إشعارات قديمة)
    /**
     * The marker key includes the driver id, so each driver account keeps its own last-processed
     * id in prefs.
     */
    private fun seenKey() = "captain2:inbox-seen:" + (store.get().driver?.id ?: "")

    // ── صندوق الإشعارات ──────────────────────────────────────────────────
    var inboxState by mutableStateOf<List<Note>?>(null); private set     // null=يُحمَّل

    /**
     * Turns an inbox response into notes plus the server's unread count. A missing items array
     * gives an empty list, missing fields fall back to opt* defaults, and a JSON-null read_at
     * stays null so the note shows as unread.
     */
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
        // Nothing is launched until boot has reached the app phase and a driver is known.
        val st = store.get(); if (st.boot != BootPhase.APP || st.driver == null) return
        scope.launch {
            // Asks only for notes with ids after lastId, so each round fetches just the delta; a
            // failed request drops this round silently and the next tick tries again.
            val d = try { withContext(Dispatchers.IO) { api.get("/captain/inbox?after=$lastId", 0) } } catch (_: Exception) { return@launch }
            try {
                val (list, unread) = parse(d.data)
                // The count is stored before the empty check, so the badge follows the server even
                // on rounds with no new notes.
                this@Safety.unread = unread
                // An empty page primes, so the first note after an empty inbox alerts, and returns
                // before saving the marker.
                if (list.isEmpty()) { primed = true; return@launch }
                // Notes already held by id are dropped, so a page that repeats old ids raises no
                // second alert.
                val fresh = list.filter { n -> items.none { it.id == n.id } }
                // Merges and keeps the newest 60 by id; with 55 held and 10 fresh, the 5 lowest
                // ids fall off.
                items = (fresh + items).sortedByDescending { it.id }.take(60)
                // lastId only moves up, so the next after= never goes backwards even if a response
                // holds lower ids.
                lastId = maxOf(lastId, list.maxOf { it.id })
                // An absent or non-numeric marker reads as 0.
                val lastSeen = prefs.getString(seenKey(), null)?.toLongOrNull() ?: 0L
                // Alerts need either a primed session or a stored marker; on a first non-empty
                // poll with neither, the notes are only recorded, so an existing backlog raises no
                // alert.
                if (primed || lastSeen != 0L) {
                    // In the background, ids up to the one stored under "push:shown-id" are also
                    // skipped; in the foreground that value is ignored and counts as 0.
                    val shownId = if (visible) 0L else prefs.getString("push:shown-id", null)?.toLongOrNull() ?: 0L
                    // Example: lastSeen 40, shownId 42 and fresh ids 43, 42, 41 leave only 43 to
                    // announce.
                    val newFresh = fresh.filter { it.id > maxOf(lastSeen, shownId) }
                    if (newFresh.isNotEmpty()) {
                        // At most one alert per round: the first new note in the server's order,
                        // its first body line cut to 90 characters.
                        val text = newFresh[0].body.split('\n')[0].take(90)
                        if (visible) { toasts.show("🔔 $text"); buzz(120) } else notify(text)
                    }
                }
                primed = true
                // The marker is written after alerting, so the next round's lastSeen equals this
                // lastId; a parse exception skips this write and keeps the old marker.
                prefs.edit().putString(seenKey(), lastId.toString()).apply()
            } catch (_: Exception) {}
        }
    }

    // يستقصي لما التطبيق ظاهر أو الكابتن بالدوام
    fun start(visible: () -> Boolean) {
        // The loop runs as long as scope lives: first check after 3 s, then one every POLL_MS,
        // re-reading visibility on each tick.
        scope.launch {
            delay(3000)
            while (true) {
                val v = visible()
                // Off shift and hidden, the tick is skipped but the loop keeps going.
                if (v || store.get().shift is ShiftState.On) poll(v)
                delay(POLL_MS)
            }
        }
    }
    /**
     * Clears only in-memory state; the next poll asks from id 0 and is unprimed again, while the
     * per-driver marker in prefs is left as is.
     */
    fun reset() { items = emptyList(); lastId = 0; primed = false; unread = 0 }

    fun openInbox() {
        // null makes the sheet show its loading text; the sheet opens in its own coroutine so the
        // fetch below runs alongside it.
        inboxState = null
        // The body lambda reads inboxState, a Compose state, so the open sheet redraws when the
        // fetch sets it.
        scope.launch { sheets.open(SheetSpec("inbox-sheet", "الإشعارات", body = {
            InboxBody(inboxState)
        }, buttons = emptyList())) }
        scope.launch {
            try {
                // Fetches the whole inbox without after= and replaces items, raising lastId to the
                // highest id received.
                val d = withContext(Dispatchers.IO) { api.get("/captain/inbox", 1) }
                parse(d.data).let { (list, _) -> items = list; lastId = maxOf(lastId, items.maxOfOrNull { it.id } ?: 0L) }
            } catch (_: Exception) {}
            // If the fetch failed, the sheet shows whatever poll had already gathered, and an
            // empty list shows the empty-inbox text.
            inboxState = items
            // تأشير الكل مقروء عند الفتح
            if (items.isNotEmpty() && items.any { it.readAt == null }) {
                // A failed mark-read request is ignored.
                try { withContext(Dispatchers.IO) { api.post("/captain/notifications/read") } } catch (_: Exception) {}
                // Marked read locally even if the post failed; readAt gets the current server time
                // in the server's "yyyy-MM-dd HH:mm:ss" UTC form.
                val now = Instant.ofEpochMilli(System.currentTimeMillis() + store.get().skew).atOffset(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                // Notes that already had readAt keep it; unread stays 0 until the next poll brings
                // the server count.
                items = items.map { it.copy(readAt = it.readAt ?: now) }; unread = 0
            }
        }
    }

    // ── بطاقتي (كود QR تبعي) ──────────────────────────────────────────────
    var qr by mutableStateOf<Result<Qr>?>(null); private set
    fun openMyQr() {
        qr = null
        // The sheet reads qr, so it moves from loading to the card or the error once the second
        // coroutine assigns it.
        scope.launch { sheets.open(SheetSpec("qr-sheet", "كود QR تبعي", body = { QrBody(qr) }, buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")))) }
        scope.launch {
            qr = try {
                // A missing url, name, car or plate comes back as an empty string rather than an
                // error.
                val d = withContext(Dispatchers.IO) { api.get("/captain/qr", 1) }.data
                Result.success(Qr(d.optString("url"), d.optString("name"), listOf(d.optString("car"), d.optString("plate")).filter { it.isNotEmpty() }.joinToString(" · ")))
            } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما قدرنا نجيب الكود")) } catch (e: Exception) { Result.failure(Exception("ما قدرنا نجيب الكود")) }
        }
    }

    // ── فحص كود زبون + شحن ───────────────────────────────────────────────
    var cust by mutableStateOf<Result<Cust>?>(null); private set
    /**
     * Same pattern as openMyQr: clear the state, open the sheet, then fill the state from the
     * server.
     */
    fun verifyCustomer(raw: String) {
        cust = null
        scope.launch { sheets.open(SheetSpec("cust-sheet", "كود الزبون", body = { CustBody(cust, raw) }, buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")))) }
        scope.launch {
            cust = try {
                // The scanned text is URL-encoded so characters reserved in a query string reach
                // the server intact.
                val d = withContext(Dispatchers.IO) { api.get("/captain/customer/verify?t=" + URLEncoder.encode(raw, "UTF-8"), 1) }.data
                // A response without a customer object throws here and ends as the generic
                // failure.
                val c = d.getJSONObject("customer")
                Result.success(Cust(c.optString("name"), c.optBoolean("guest"), c.optLong("rides"), if (d.isNull("is_my_customer")) null else d.optBoolean("is_my_customer")))
            } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما قدرنا نتأكد من الكود")) } catch (e: Exception) { Result.failure(Exception("ما قدرنا نتأكد من الكود")) }
        }
    }

    // شحن رصيد الزبون: نفس مفتاح التكرار لكل المحاولات — 3 محاولات مع backoff،
    // ونتوقف فوراً على أخطاء الطلب (أقل من 500).
    suspend fun topup(raw: String, amount: Long): Result<String> {
        // The key is built once per call from the millisecond clock plus six UUID characters, and
        // the same body, key included, goes out on every attempt.
        val key = "t" + System.currentTimeMillis() + UUID.randomUUID().toString().take(6)
        val body = JSONObject().put("t", raw).put("amount", amount).put("key", key)
        var last: ApiError? = null
        return try {
            var d: JSONObject? = null
            // Success breaks out. An ApiError with status 0 or 500 and up waits Api.backoffMs(i)
            // and retries; any status from 1 to 499 stops at once. So 503, 503, 200 succeeds on
            // the third try, and 400 stops after the first.
            for (i in 0 until 3) {
                try { d = withContext(Dispatchers.IO) { api.post("/captain/customer/topup", body) }.data; break }
                catch (e: ApiError) { last = e; if (e.status != 0 && e.status < 500) break; delay(Api.backoffMs(i)) }
            }
            // After all attempts fail, the last ApiError is rethrown so its text reaches the
            // result; the bare Exception applies only when none was recorded.
            val data = d ?: throw (last ?: Exception())
            statusNow() // تحديث الحالة فوراً بعد الشحن
            // All three amounts are formatted with n, for example "1,500".
            Result.success("انشحن ${n(data.optLong("amount"))} ل.س — رصيد الزبون ${n(data.optLong("customer_balance"))}، ورصيدك هلق ${n(data.optLong("captain_balance"))}")
        } catch (e: ApiError) { Result.failure(Exception(e.text ?: "ما زبط الشحن — جرّب كمان مرة")) } catch (e: Exception) { Result.failure(Exception("ما زبط الشحن — جرّب كمان مرة")) }
    }

    /** The top-up form's form of [topup]: the success text, or an exception carrying the failure text. */
    suspend fun topupCust(raw: String, amount: Long): String = topup(raw, amount).getOrThrow()

    companion object {
        const val POLL_MS = 15000L
        // Matches "XGO1", an optional "U", a dot, digits, a dot, then exactly 12 letters, digits,
        // underscores or hyphens; it has no anchors, so it can match inside a longer string.
        val CODE_RE = Regex("XGO1U?\\.\\d+\\.[A-Za-z0-9_-]{12}")

        // فاصل منازل الآلاف
        fun n(v: Long): String = String.format(Locale.US, "%,d", v)
    }
}

/** Provides the [Safety] instance to the composables below; null until provided. */
val LocalSafety = staticCompositionLocalOf<Safety?> { null }

/** Relative Arabic time "…ago" for a timestamp. */
internal fun noteAgo(ts: String, now: Long = System.currentTimeMillis()): String {
  var s = ts
  // Space-separated timestamps have no "T" or zone — treat them as UTC.
  if (!s.contains('T')) s = s.replace(' ', 'T') + "Z"
  // Instant.parse comes first and OffsetDateTime.parse is the fallback; if both fail, the caller
  // gets an empty string.
  val then = runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
    ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
    ?: return ""
  // Minutes are rounded, so 90 s gives 2; a time in the future clamps to 0 and reads as now.
  val m = maxOf(0L, Math.round((now - then) / 60000.0))
  if (m < 1) return "هلق"
  if (m < 60) return "قبل $m دقيقة"
  // Each step rounds again: 89 min gives 1 hour, 150 min gives 3 hours (2.5 rounds up), and 36
  // hours gives 2 days.
  val h = Math.round(m / 60.0); if (h < 24) return "قبل $h ساعة"
  val d = Math.round(h / 24.0); return "قبل $d يوم"
}

/** Splits [text] into plain parts and link parts; links to Google Maps are flagged as maps. */
fun linkify(text: String): List<Part> {
  val out = ArrayList<Part>()
  var i = 0
  // A link runs from http or https up to the next whitespace.
  for (m in Regex("https?://[^\\s]+").findAll(text)) {
    val start = m.range.first
    // Trailing punctuation belongs to the sentence, not the link.
    val url = m.value.replace(Regex("[)\\].,\u060c\u061b]+$"), "")
    if (start > i) out.add(Part.Plain(text.substring(i, start)))
    out.add(Part.Link(url, Regex("google\\.[^/]+/maps|maps\\.app\\.goo\\.gl|goo\\.gl/maps", RegexOption.IGNORE_CASE).containsMatchIn(url)))
    i = start + url.length
  }
  // Text after the last link, or the whole text when there is no link, becomes a final plain part.
  if (i < text.length) out.add(Part.Plain(text.substring(i)))
  return out
}

/**
 * The list is capped at 60% of screen height and scrolls inside the sheet.
 */
@Composable fun InboxBody(list: List<Note>?) {
  val c = Xgo.colors
  val scroll = rememberScrollState()
  Column(
    Modifier.heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.6f).dp)
      .verticalScroll(scroll),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // null means still loading; an empty list means loaded with nothing to show.
    if (list == null) {
      Text("عم نحمّل…", color = c.ink2, fontSize = 14.sp)
    } else if (list.isEmpty()) {
      Text("ما في إشعارات لسا — أخبار طلباتك ورصيدك بتوصلك هون وعالواتساب.", color = c.ink2, fontSize = 14.sp)
    } else {
      for (n in list) NoteCard(n)
    }
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun NoteCard(n: Note) {
  val c = Xgo.colors
  val ctx = LocalContext.current
  // End padding grows from 12 to 16 dp on unread notes so the text clears the 4 dp bar drawn
  // behind it.
  Column(
    Modifier.fillMaxWidth()
      .background(c.surface, RoundedCornerShape(16.dp))
      .border(1.dp, c.line, RoundedCornerShape(16.dp))
      // Unread notes get a brand-coloured bar on the end edge.
      .drawBehind { if (n.readAt == null) drawRect(c.brand, Offset(size.width - 4.dp.toPx(), 0f), Size(4.dp.toPx(), size.height)) }
      .padding(start = 12.dp, top = 12.dp, end = if (n.readAt == null) 16.dp else 12.dp, bottom = 12.dp)
  ) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(n.title, color = c.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
      // Shows nothing when the timestamp cannot be parsed.
      Text(noteAgo(n.createdAt), color = c.ink2, fontSize = 14.sp)
    }
    FlowRow(verticalArrangement = Arrangement.Center) {
      for (part in linkify(n.body)) when (part) {
        is Part.Plain -> {
          // Inside FlowRow, each line after the first is preceded by a full-width empty Box that
          // forces a wrap; empty lines draw no text but still break.
          val lines = part.text.split('\n')
          lines.forEachIndexed { i, line ->
            if (i > 0) Box(Modifier.fillMaxWidth())
            if (line.isNotEmpty()) Text(line, color = c.ink, lineHeight = 27.2.sp,
              modifier = Modifier.align(Alignment.CenterVertically))
          }
        }
        is Part.Link -> Box(
          Modifier.align(Alignment.CenterVertically).padding(vertical = 4.dp)
            .heightIn(min = 44.dp)
            .border(1.5.dp, c.brand, RoundedCornerShape(12.dp))
            .clickable {
              // If no app can open the URL, the tap does nothing.
              runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(part.url))) }
            }
            .padding(horizontal = 14.dp),
          contentAlignment = Alignment.Center
        ) {
          // The map flag comes from linkify's host check.
          Text(if (part.map) "📍 افتح الموقع بالخريطة" else "🔗 افتح الرابط",
            color = c.brandInk, fontWeight = FontWeight.Bold)
        }
      }
    }
  }
}

@Composable fun QrBody(result: Result<Safety.Qr>?) {
  val c = Xgo.colors
  Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    when {
      result == null -> Text("عم نجهّز الكود…", color = c.ink2, fontSize = 14.sp)
      result.isFailure -> Text(result.exceptionOrNull()?.message ?: "ما قدرنا نجيب الكود",
        color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth()
          .background(c.dangerSoft, RoundedCornerShape(12.dp)).padding(12.dp, 8.dp),
        textAlign = TextAlign.Center)
      else -> {
        // Failure was handled by the branch above, so this returns the value.
        val qr = result.getOrThrow()
        val cfg = LocalConfiguration.current
        // On a 360 dp wide screen this gives 259.2 dp; wider screens stop at 280 dp.
        val qrDp = min(cfg.screenWidthDp * 0.72f, 280f).dp
        QrArt(
          qr.url,
          Modifier.width(qrDp).aspectRatio(1f)
            .background(Color.White, RoundedCornerShape(16.dp)).padding(10.dp),
        )
        Text(qr.name, color = c.ink, fontSize = 17.6.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(qr.sub, color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text("فرجي هالكود للزبون — بيمسحه من تطبيق يلا خدني XGO (أو بكاميرا جواله) وبيتأكد إنك كابتن مشواره.",
          color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 22.4.sp)
      }
    }
  }
}

/** Draws [text] as a QR code, one black square per dark module. */
@Composable fun QrArt(text: String, modifier: Modifier) {
  // Encoded once per text. Sizes of 0 let the writer return its minimum matrix, one cell per
  // module including a 2-module margin; an encoding failure leaves a blank canvas.
  val matrix = remember(text) {
    runCatching {
      QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2))
    }.getOrNull()
  }
  Canvas(modifier) {
    if (matrix == null) return@Canvas
    // Cells are fractional: 29 cells across 240 px are about 8.28 px each.
    val cell = size.width / matrix.width
    for (y in 0 until matrix.height) {
      for (x in 0 until matrix.width) {
        // Half a pixel of overlap avoids hairline gaps between modules.
        if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
      }
    }
  }
}

/**
 * raw is passed through to TopupForm so the top-up goes to the same scanned code.
 */
@Composable fun CustBody(result: Result<Safety.Cust>?, raw: String) {
  val c = Xgo.colors
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    when {
      result == null -> Text("عم نتأكد…", color = c.ink2, fontSize = 14.sp)
      result.isFailure -> Res("⚠️ ${result.exceptionOrNull()?.message}", c.dangerSoft, c.danger)
      else -> {
        val cust = result.getOrThrow()
        when (cust.mine) {
          // Translucent green fill with solid green text for a match.
          true -> Res("✅ هاد هو زبون مشوارك", Color(0x2928B463), Color(0xFF2DBE6C))
          false -> Res("⚠️ انتبه! هاد مو الزبون يلي طالب مشوارك", c.dangerSoft, c.danger)
          null -> Res("هاد زبون مسجّل عند يلا خدني XGO (ما عندك مشوار شغّال هلق)", c.surface2, c.ink)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          Box(
            Modifier.size(58.dp).background(c.blockBrand, CircleShape),
            contentAlignment = Alignment.Center
          ) {
            // The avatar shows the name's first character, or "ز" when the name is empty.
            Text(cust.name.ifEmpty { "ز" }.take(1), color = c.onBrand, fontSize = 24.sp,
              fontWeight = FontWeight.ExtraBold, lineHeight = 24.sp)
          }
          Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(cust.name, color = c.ink, fontWeight = FontWeight.Bold)
            // Guests show a label instead of a ride count.
            Text(if (cust.guest) "ضيف (بلا رقم)" else Safety.n(cust.rides) + " مشوار خالص",
              color = c.ink2, fontSize = 14.sp)
          }
        }
        // Only non-guest customers get the top-up form.
        if (!cust.guest) TopupForm(raw)
      }
    }
  }
}

/**
 * A full-width banner with its own background and text colour.
 */
@Composable private fun Res(text: String, bg: androidx.compose.ui.graphics.Color, ink: androidx.compose.ui.graphics.Color) {
  Text(text, color = ink, fontWeight = FontWeight.Bold, lineHeight = 27.2.sp, modifier = Modifier.fillMaxWidth()
    .background(bg, RoundedCornerShape(14.dp)).padding(14.dp, 12.dp))
}

@Composable private fun TopupForm(raw: String) {
  val c = Xgo.colors
  val s = LocalSafety.current
  var amount by remember { mutableStateOf("") }
  var msg by remember { mutableStateOf("") }
  // confirmed arms the second tap, busy blocks taps while a request runs, and done locks the form
  // after a successful top-up.
  var confirmed by remember { mutableStateOf(false) }
  var busy by remember { mutableStateOf(false) }
  var done by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  Column(
    Modifier.fillMaxWidth().border(1.dp, c.line, RoundedCornerShape(14.dp)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    Text("شحن رصيد الزبون", color = c.ink, fontWeight = FontWeight.Bold)
    // Forced left-to-right so digits and the cursor read naturally inside the right-to-left
    // layout.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
      BasicTextField(
        value = amount, onValueChange = { amount = it },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = TextStyle(color = c.ink, fontSize = 17.6.sp),
        cursorBrush = SolidColor(c.ink),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
          .background(c.surface2, RoundedCornerShape(12.dp))
          .border(1.dp, c.line, RoundedCornerShape(12.dp)),
        decorationBox = { inner ->
          Box(Modifier.padding(horizontal = 12.dp).heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
            if (amount.isEmpty()) Text("المبلغ (ل.س)", color = c.ink2, fontSize = 17.6.sp)
            inner()
          }
        },
      )
    }
    // Commas and whitespace are removed, so "1,500" gives 1500; anything else non-numeric gives
    // null, and "-5" parses but fails the check below.
    val n = amount.replace(Regex("[,\\s]"), "").toLongOrNull()
    Box(
      Modifier.fillMaxWidth().alpha(if (!busy && !done) 1f else 0.55f).heightIn(min = 48.dp)
        .background(c.capPriBg, RoundedCornerShape(14.dp))
        .clickable(enabled = !busy && !done) {
          // A missing or non-positive amount only sets the error text and leaves the confirmation
          // state unchanged.
          if (n != null && n > 0) {
            // First tap asks for confirmation; the second one charges.
            if (!confirmed) { confirmed = true; msg = "المبلغ بينزل من رصيدك بالتطبيق وبينضاف لرصيد الزبون" }
            else {
              busy = true; msg = "عم نشحن…"
              // Each charge calls topup anew, so every confirmed tap gets its own key.
              scope.launch {
                val r = runCatching { s!!.topupCust(raw, n) }
                busy = false
                msg = r.getOrElse { it.message.orEmpty() }
                // Success locks the form; failure clears confirmed, so the next tap asks for
                // confirmation again.
                if (r.isSuccess) done = true else confirmed = false
              }
            }
          } else msg = "اكتب مبلغ صحيح"
        }.padding(horizontal = 18.dp),
      contentAlignment = Alignment.Center
    ) {
      Text(
        if (done) "✅ انشحن" else if (confirmed && n != null) "أكّد: قبضت ${Safety.n(n)} ل.س كاش" else "💳 اشحن رصيد للزبون",
        color = c.capPriInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
      )
    }
    // The minimum height reserves a line, so the layout does not jump when a message appears.
    Text(msg, color = c.ink2, modifier = Modifier.fillMaxWidth().heightIn(min = 23.8.dp), textAlign = TextAlign.Center)
  }
}
