/*
 * Holds the state for the tiers page and the contact/about sheets, and renders each fetched value
 * as loading, error, empty or content. Callers use the open/refresh methods; each one runs load,
 * which sets a value to Loading right away and replaces it later with Ok or Error on the given
 * scope. The composables below read these values. The contact and about sheets both read the
 * shared contact property inside their body lambdas, so an open sheet redraws when its fetch
 * finishes. TiersScreen shows the tiers value next to an optional list of contests and decides
 * when to fall back to the empty state.
 */
package app.xgo.captain.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.R
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.frame.XIconWord
import app.xgo.captain.frame.tierColor
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.wallet.Contest
import app.xgo.captain.wallet.ContestCards

/**
 * State holder for the menu pages (tiers, contact, about). Fetch failures surface as
 * [PageState.Error] with the server's [ApiError] text when there is one.
 */
class MenuPages(
    internal val api: Api,
    private val scope: CoroutineScope,
    private val sheets: Sheets,
    private val dial: (String) -> Unit,
    private val whatsapp: (String) -> Unit,
) {
    /**
     * Starts as Loading and changes only through refreshTiers, because the setter is private.
     */
    var tiers: PageState<TiersData> by mutableStateOf<PageState<TiersData>>(PageState.Loading)
        private set
    /**
     * Shared by the contact and about sheets. Opening either sheet reloads it, so it returns to
     * Loading each time.
     */
    var contact: PageState<ContactData> by mutableStateOf<PageState<ContactData>>(PageState.Loading)
        private set

    /**
     * Set to true only by openTiers and to false only by closeTiers. Nothing in this class shows
     * the page based on it.
     */
    var tiersOpen: Boolean by mutableStateOf(false)
        private set

    /** Invoked each time the tiers page is opened. */
    var onOpenTiers: () -> Unit = {}

    /**
     * Shared fetch helper. It sets Loading synchronously, before the coroutine starts, so the UI
     * drops any old result at once. The request runs on the IO dispatcher and parse runs back on
     * the scope's dispatcher. Calls are never cancelled, so when two loads of the same path
     * overlap, the one that finishes last decides the final value.
     */
    private fun <T> load(path: String, set: (PageState<T>) -> Unit, parse: (JSONObject) -> T) {
        set(PageState.Loading)
        scope.launch {
            set(
                try {
                    // Only the network call is wrapped in withContext. An exception thrown by
                    // parse still reaches the catch below.
                    val r = withContext(Dispatchers.IO) { api.get(path, 1) }
                    PageState.Ok(parse(r.data))
                } catch (e: Exception) {
                    // Any Exception, including a parse failure, becomes Error. An ApiError shows
                    // its own text, and any other exception or an ApiError with null text shows
                    // the fixed fallback message.
                    PageState.Error((e as? ApiError)?.text ?: "ما قدرنا نحمّل، جرّب كمان مرة")
                },
            )
        }
    }

    /**
     * Order matters. The flag is set first, refreshTiers then sets tiers to Loading synchronously,
     * and the onOpenTiers hook runs after that on every open.
     */
    fun openTiers() { tiersOpen = true; refreshTiers(); onOpenTiers() }
    fun closeTiers() { tiersOpen = false }
    /**
     * Reloads the tiers endpoint with MenuParse.tiers and writes the result only into tiers.
     */
    fun refreshTiers() = load("/captain/tiers", { tiers = it }, MenuParse::tiers)
    /**
     * The load starts before the sheet opens, so the sheet first shows contact as Loading and then
     * the Ok or Error result when the fetch ends.
     */
    fun openContact() {
        load("/captain/contact", { contact = it }, MenuParse::contact)
        // The sheet is opened from a coroutine on scope, so this method returns without waiting
        // for it.
        scope.launch {
            sheets.open(
                SheetSpec(
                    id = "contact-sheet", title = "تواصل معنا",
                    body = { ContactBody(contact, dial, whatsapp) },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                ),
            )
        }
    }
    /** Reloads /captain/contact and shows the about sheet; the server's [ContactData.about] text is passed when loaded. */
    fun openAbout(version: String) {
        // Until contact is Ok, the about text passed is null. AboutBody then shows its default
        // line, both while loading and after an error.
        load("/captain/contact", { contact = it }, MenuParse::contact)
        scope.launch {
            sheets.open(
                SheetSpec(
                    id = "about-sheet", title = "حولنا",
                    body = { AboutBody(version, (contact as? PageState.Ok)?.v?.about) },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                ),
            )
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// MenuPages — pages pushed from the side menu: contests + tiers, contacts and
// about, each with its loading / error / empty states.
// ═════════════════════════════════════════════════════════════════════════════

@Composable private fun Msg(s: String, isError: Boolean = false) {
    // isError switches the text to the danger colour for error messages.
    val c = soft()
    // Full-width, centred text with vertical padding. The danger colour is used only when isError
    // is set.
    Text(s, Modifier.fillMaxWidth().padding(vertical = 16.dp), if (isError) Xgo.colors.danger else c.ink2, 14.sp, textAlign = TextAlign.Center)
}

/// Contests + Tiers — the standalone page pushed from the side menu
/// (المسابقات والمراتب): trophy badge + "إنجازاتك ومكافآتك" header, the live
/// [contests] cards, then [TiersBody] (current tier, monthly progress to the
/// next tier, and the full tiers list). [onRefresh] is offered from the empty state.
@Composable fun TiersScreen(s: PageState<TiersData>, onBack: () -> Unit, onRefresh: () -> Unit,
                            contests: List<Contest>? = null) {
    val c = soft()
    BackHandler(onBack = onBack)
    // The clickable has no indication and no interaction source. It takes taps on empty parts of
    // this full-screen page without a ripple.
    Column(Modifier.fillMaxSize().background(c.bg).clickable(interactionSource = null, indication = null) { }) {
        Box(Modifier.fillMaxWidth().height(56.dp)) {
            Box(Modifier.align(Alignment.CenterStart).padding(start = 8.dp).size(44.dp)
                .clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                XIconWord(R.drawable.ic_arrow_back, "رجوع", c.ink)
            }
            Text("المسابقات", Modifier.align(Alignment.Center), c.ink, 16.sp, FontWeight.SemiBold)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 32.dp)) {
            // Hero header — gradient trophy badge + headline.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(54.dp)
                    .shadow(6.dp, RoundedCornerShape(15.dp), ambientColor = Color(0x55E08A2E), spotColor = Color(0x55E08A2E))
                    .background(Brush.linearGradient(listOf(Color(0xFFF0A24A), Color(0xFFDB7A22))), RoundedCornerShape(15.dp)),
                    contentAlignment = Alignment.Center) {
                    XIcon(R.drawable.ic_trophy_fill, Color.White, 28.dp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("إنجازاتك ومكافآتك", c.ink, 18.sp, FontWeight.Bold, lineHeight = 23.sp)
                    Text("انضم للمسابقات واكسب جوائز قيّمة", c.ink2, 13.sp, lineHeight = 17.sp)
                }
            }
            // The contests block is drawn only when the list is non-null and has at least one
            // item.
            if (!contests.isNullOrEmpty()) {
                Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("🏆 المسابقات الحالية", c.ink, 15.sp, FontWeight.SemiBold)
                    ContestCards(contests)
                }
            }
            Box(Modifier.padding(top = 24.dp), contentAlignment = Alignment.TopStart) {
                // Error shows the full empty state only when there are no contests; otherwise it
                // shows an inline red message under them. Ok shows TiersBody only when tiers are
                // enabled and the list is non-empty. Otherwise it shows the empty state if there
                // are no contests, or nothing when contests are already on screen.
                when (s) {
                    PageState.Loading -> Msg("عم نحمّل…")
                    is PageState.Error -> if (contests.isNullOrEmpty()) Empty(s.text, onRefresh) else Msg(s.text, isError = true)
                    is PageState.Ok -> if (s.v.enabled && s.v.tiers.isNotEmpty()) TiersBody(s) else if (contests.isNullOrEmpty()) Empty(null, onRefresh)
                }
            }
        }
    }
}

/// Empty state for the contests+tiers page, with a refresh button.
@Composable private fun Empty(errorMsg: String?, onRefresh: () -> Unit) {
    val c = soft()
    // The large top padding places this block well down the scrolling page.
    Column(Modifier.fillMaxWidth().padding(top = 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        XIcon(R.drawable.ic_trophy, Color(0xFF2E4A66), 60.dp)
        Text("لا توجد مسابقات حالياً", Modifier.padding(top = 26.dp), c.ink, 17.sp, FontWeight.Bold)
        // A non-null errorMsg replaces the default sentence and switches the text to the danger
        // colour. Null keeps the neutral default.
        Text(errorMsg ?: "تابع تطبيقك بانتظام، ستظهر هنا المسابقات الجديدة فور إطلاقها.",
            Modifier.padding(horizontal = 24.dp), if (errorMsg != null) Xgo.colors.danger else c.ink2, 13.5.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        Row(Modifier.padding(top = 14.dp).heightIn(min = 44.dp)
            .border(1.dp, c.ink2.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)).clickable(onClick = onRefresh)
            .padding(horizontal = 26.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            XIcon(R.drawable.ic_refresh, c.ink, 18.dp)
            Text("تحديث", c.ink, 14.5.sp, FontWeight.Medium)
        }
    }
}

/// Tiers body: trophy badge + current rank + rides-this-month, a monthly
/// progress bar to the next tier ("بقيلك X رحلة"), the full tiers ladder
/// (current row highlighted), the "manual" note and the tip.
@Composable fun TiersBody(s: PageState<TiersData>) {
    val c = soft()
    when (s) {
        PageState.Loading -> Msg("عم نحمّل…")
        is PageState.Error -> Msg(s.text, isError = true)
        is PageState.Ok -> {
            val v = s.v
            // TiersBody is public, so it repeats the enabled and non-empty check that TiersScreen
            // already makes. The early return leaves only the message on screen.
            if (!v.enabled || v.tiers.isEmpty()) { Msg("ما في مسابقات هلق، رح نخبّرك أول ما تبلّش."); return }
            // Null when currentId is null or matches no tier. The rank card then uses ink2 for the
            // badge and shows the no-rank text.
            val cur = v.tiers.firstOrNull { it.id == v.currentId }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The rank card.
                Column(Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(18.dp)).border(1.dp, c.line, RoundedCornerShape(18.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(52.dp).background((if (cur != null) tierColor(cur.color) else c.ink2).copy(alpha = 0.16f), CircleShape), contentAlignment = Alignment.Center) {
                        XIcon(R.drawable.ic_trophy, if (cur != null) tierColor(cur.color) else c.ink2, 28.dp)
                    }
                    Text(cur?.name ?: "لسا ما إلك مرتبة", c.ink, 18.sp, FontWeight.SemiBold, lineHeight = 23.sp)
                    // The U+2066 and U+2069 characters are Unicode left-to-right isolates. They
                    // keep the numbers in left-to-right order inside the Arabic text.
                    Text("رحلاتك هالشهر: \u2066${Fmt.num(v.monthRides)}\u2069 · الشهر الماضي: \u2066${Fmt.num(v.lastMonthRides)}\u2069", c.ink2, 13.sp, textAlign = TextAlign.Center)
                    // Looks up the next tier by its name. The result can be null even when
                    // nextName is set, if no tier has that name.
                    val nx = if (v.nextName != null && v.ridesLeft != null) v.tiers.firstOrNull { it.name == v.nextName } else null
                    if (v.nextName != null && v.ridesLeft != null) {
                        // When the next tier is found, its monthlyRides is the target: 40 rides
                        // against 100 gives a fraction of 0.4. Otherwise the target is monthRides
                        // + ridesLeft: 40 + 60 = 100, which also gives 0.4. A target of zero or
                        // less fills the bar, and coerceIn caps any overshoot at 1.
                        val target = nx?.monthlyRides ?: (v.monthRides + v.ridesLeft!!)
                        val fr = if (target <= 0) 1f else (v.monthRides.toFloat() / target).coerceIn(0f, 1f)
                        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(c.line)) {
                            // The bar uses the next tier's colour when that tier was found, and
                            // the brand colour otherwise.
                            Box(Modifier.fillMaxWidth(fr).height(8.dp).background(nx?.let { tierColor(it.color) } ?: Xgo.colors.brand))
                        }
                        Text("باقيلك \u2066${Fmt.num(v.ridesLeft!!)}\u2069 رحلة هالشهر لتصير ${v.nextName}", c.ink, 13.5.sp, FontWeight.Medium, textAlign = TextAlign.Center)
                    }
                    // manual is true only when the server's current object says so.
                    if (v.manual) Text("مرتبتك محطوطة من الإدارة", c.ink2, 12.sp)
                }
                Text("المراتب", Modifier.padding(top = 4.dp), c.ink, 15.sp, FontWeight.SemiBold)
                // The rows follow the parsed order, which is highest monthlyRides first. Only the
                // row whose id equals currentId is highlighted.
                v.tiers.forEach { t ->
                    val isCur = t.id == v.currentId
                    val col = tierColor(t.color)
                    Row(Modifier.fillMaxWidth().heightIn(min = 60.dp)
                        .background(if (isCur) col.copy(alpha = 0.10f) else c.card, RoundedCornerShape(16.dp))
                        .border(if (isCur) 1.5.dp else 1.dp, if (isCur) col else c.line, RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(38.dp).background(col.copy(alpha = 0.16f), RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
                            XIcon(R.drawable.ic_badge, col, 20.dp)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(t.name, c.ink, 15.sp, FontWeight.SemiBold)
                            Text("\u2066${Fmt.num(t.monthlyRides)}\u2069 رحلة بالشهر", c.ink2, 12.5.sp)
                        }
                        t.officePct?.let { p ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Whole percentages drop the decimal part, so 15.0 shows as 15%,
                                // while 12.5 shows as 12.5%. Tiers with a null officePct get no
                                // percentage column.
                                Text("\u2066${if (p % 1.0 == 0.0) p.toLong().toString() else p.toString()}%\u2069", c.ink, 15.sp, FontWeight.SemiBold)
                                Text("نسبة المكتب", c.ink2, 11.sp)
                            }
                        }
                        if (isCur) Text("مرتبتك", Modifier.background(col.copy(alpha = 0.14f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp), col, 12.sp, FontWeight.SemiBold)
                    }
                }
                Text("كل ما تزيد رحلاتك بالشهر بتطلع لمرتبة أعلى ونسبة المكتب بتقل عليك.", Modifier.fillMaxWidth().padding(top = 4.dp), c.ink2, 12.5.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/// Contacts — admin phone, admin WhatsApp and agency phone, plus the e-mail.
@Composable fun ContactBody(s: PageState<ContactData>, dial: (String) -> Unit, whatsapp: (String) -> Unit) {
    when (s) {
        PageState.Loading -> Msg("عم نحمّل…")
        is PageState.Error -> Msg(s.text, isError = true)
        is PageState.Ok -> {
            val v = s.v
            // Builds the rows in a fixed order: admin phone, admin WhatsApp, then agency phone. A
            // null field adds no row. Each row pairs its icon, title and raw number with the
            // action that gets that raw number. The agency title includes agencyName when it is
            // present.
            val rows = buildList {
                v.phone?.let { add(Triple(R.drawable.ic_call, "اتصل بالإدارة", it) to { dial(it) }) }
                v.whatsapp?.let { add(Triple(R.drawable.ic_whatsapp, "واتساب الإدارة", it) to { whatsapp(it) }) }
                v.agencyPhone?.let { add(Triple(R.drawable.ic_agency, if (v.agencyName != null) "وكالتك: ${v.agencyName}" else "وكالتك", it) to { dial(it) }) }
            }
            // If none of the three numbers is present, only this message is shown. The email is
            // not shown either, even when it exists.
            if (rows.isEmpty()) { Msg("ما في رقم تواصل محطوط لسا. احكي مع وكالتك."); return }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                for ((spec, act) in rows) {
                    val (icon, title, phone) = spec
                    ContactRow(icon, title, phone, act)
                }
                // The email is shown as plain text, with no action attached.
                v.email?.let { Text("الإيميل: $it", Modifier.fillMaxWidth(), soft().ink2, 13.sp, textAlign = TextAlign.Center) }
            }
        }
    }
}

/// One tappable contact card: icon tile, title, phone number and a chevron.
@Composable private fun ContactRow(icon: Int, title: String, phone: String, onClick: () -> Unit) {
    val c = soft()
    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp)
        .background(c.card, RoundedCornerShape(16.dp))
        .border(1.dp, c.line, RoundedCornerShape(16.dp))
        .clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)
        .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tile background depends on whether the dark theme is active. The icon colour stays
        // the same in both themes.
        Box(Modifier.size(42.dp).background(if (Xgo.colors.isDark) Color(0xFF14222F) else Color(0xFFE3EEF8), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            XIcon(icon, Color(0xFF2F7BC2), 21.dp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, c.ink2, 12.sp)
            // Fmt.displayPhone changes only the displayed text. The click action still receives
            // the raw phone string.
            Text("\u2066${Fmt.displayPhone(phone)}\u2069", c.ink, 15.5.sp, FontWeight.SemiBold)
        }
        XIcon(R.drawable.ic_chev_left, c.ink2, 18.dp)
    }
}

/// About — the app icon, the app name, a description line (a default one when
/// [brandLine] is null) and the version.
@Composable fun AboutBody(version: String, brandLine: String? = null) {
    val c = soft()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // App icon on a near-black rounded tile.
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFF0A0A0A)), contentAlignment = Alignment.Center) {
            // The launcher foreground is drawn with a null content description, so accessibility
            // services treat it as decorative.
            Image(painterResource(R.mipmap.ic_launcher_foreground), null, Modifier.size(72.dp))
        }
        Text("يلا خدني XGo كابتن", c.ink, 18.sp, FontWeight.SemiBold)
        // A null brandLine, such as before contact has loaded, falls back to the built-in
        // description.
        Text(brandLine ?: "تطبيق الكباتن تبع يلا خدني XGo: بتستقبل الطلبات القريبة منك، بتوصّل الزبون بأمان، وبتتابع رصيدك ورحلاتك من مكان واحد.",
            c.ink2, 14.sp, textAlign = TextAlign.Center, lineHeight = 22.sp)
        // The version is wrapped in left-to-right isolates so it keeps its order inside the Arabic
        // label.
        Text("الإصدار \u2066$version\u2069", c.ink2, 13.sp)
    }
}
