/*
 * Draws the wallet page as a single scrolling column from a `WalletView` snapshot, sending every
 * tap or edit to a callback in `WalletActions`; none of these composables keeps state of its own.
 * From top to bottom it stacks the balance, optional top-up and bonus, packages, notifications,
 * today/total stats, the transfer card, the shop and contests boxes, then transactions grouped by
 * week with an optional daily-net chart and a load-more button. `WalletLogic` supplies reason
 * labels, sign tones, per-day sums and chart geometry, while `Fmt` formats numbers and server
 * times.
 */
package app.xgo.captain.wallet

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.core.CaptainNotification
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.XBtn

/**
 * The wallet page: balance with top-up and packages, notifications, stats, transfer to another
 * captain, shop top-ups, contests, and the activity by week with its daily-net chart.
 */
@Composable
fun WalletScreen(v: WalletView, a: WalletActions) {
    val c = Xgo.colors
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        /* الرصيد */
        val w = v.wallet
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.block, RoundedCornerShape(16.dp))
                .border(1.dp, c.blockBrand, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("رصيدك", color = c.sbInk2, fontSize = 14.sp, textAlign = TextAlign.Center)
            // With no wallet loaded the amount shows a dash and the colour falls back to the
            // normal brand colour, because a null balance counts as 0. A balance of -500 is drawn
            // in the danger colour.
            Text(
                "\u2066" + (w?.let { Fmt.num(it.balance) } ?: "—") + " ل.س\u2069",
                color = if ((w?.balance ?: 0L) < 0) c.danger else c.blockBrand,
                fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            // A null wallet is treated as not blocked.
            if (w?.blocked == true) {
                Text("رصيدك موقوف — اشحن لترجع تستقبل", color = c.danger, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        // The bonus line sits inside this branch, so it never shows when top-up is switched off,
        // even if `bonusPct` is positive.
        if (v.topupOn) {
            XBtn("اشحن رصيد", BtnStyle.PRIMARY, Modifier.fillMaxWidth(), height = 56.dp, fontSize = 17.sp, onClick = a.onTopup)
            if (v.bonusPct > 0) {
                Text("🎁 هدية ${v.bonusPct}% على كل شحنة", Modifier.fillMaxWidth(),
                    color = c.ok, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        SecBtn("باقات المشاوير", R.drawable.ic_coupon, Modifier.fillMaxWidth(), onClick = a.onPackages)

        /* الإشعارات */
        val notes = w?.notifications.orEmpty()
        // The whole section, heading included, is skipped when the wallet is null or has no
        // notifications.
        if (notes.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Sub("الإشعارات", Modifier.weight(1f))
                // The mark-all link appears only while at least one notification has no `readAt`.
                if (notes.any { it.readAt == null }) {
                    Text("علّم الكل مقروء", Modifier.clickable(onClick = a.onReadAll).padding(6.dp),
                        color = c.brandInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Each card reports only its own notification id.
            notes.forEach { NoteCard(it) { a.onRead(it.id) } }
        }

        /* الإحصائيات */
        v.stats?.let { (today, total) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row evenly between the two cards.
                StatsCard("اليوم", today, Modifier.weight(1f))
                StatsCard("المجموع", total, Modifier.weight(1f))
            }
        }

        /* تحويل لكابتن */
        if (v.transfersOn) XferCard(v.xfer, a)

        // These two boxes always receive their data and flags; whether and what they draw is
        // decided inside them.
        ShopBox(v.shopOn, v.shopItems, a.onShopScan)
        ContestsBox(v.contests, a.onContests)

        /* الحركات */
        Row(verticalAlignment = Alignment.CenterVertically) {
            Sub("الحركات", Modifier.weight(1f))
            // The link text follows `chartOn`; flipping it is left to `onChart`.
            Text(if (v.chartOn) "📋 خبّي الرسم" else "📊 الرسم", Modifier.clickable(onClick = a.onChart).padding(6.dp),
                color = c.brandInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The chart only covers rows from weeks already loaded, flattened across all of them.
        if (v.chartOn) NetChart(v.weeks.flatMap { it.rows })
        v.weeks.forEach { wk ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    XIcon(R.drawable.ic_calendar, c.ink)
                    Text(v.weekLabel(wk), Modifier.weight(1f), color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    // The week's net is the plain sum of its rows. For example, +2000 and -500
                    // give 1500, shown with a leading plus sign in the tone that
                    // `WalletLogic.signedTone` picks for it.
                    val net = wk.rows.sumOf { it.amount }
                    Text("\u2066${signed(net)}\u2069", color = toneColor(WalletLogic.signedTone(net)), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // An empty week still shows its header, with a net of 0, followed by a
                // no-transactions line.
                if (wk.rows.isEmpty()) Text("ما في حركات بهالأسبوع.", color = c.ink2, fontSize = 14.sp)
                wk.rows.forEach { TxCard(it) }
            }
        }
        v.txErr?.let {
            Text(it, Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(8.dp)).padding(12.dp, 8.dp),
                color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The loading line and the button below can both show at once; the button is then disabled
        // so repeated taps cannot stack loads.
        if (v.loadingTx) Text("عم نجيب الحركات…", color = c.ink2, fontSize = 14.sp)
        if (v.hasMore) SecBtn("حركات أقدم", modifier = Modifier.fillMaxWidth(), enabled = !v.loadingTx, onClick = a.onMore)
    }
}

/** A secondary (outlined) button, with an optional leading icon. */
@Composable
fun SecBtn(
    label: String,
    @DrawableRes icon: Int? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Xgo.colors
    // When disabled, the button is dimmed to 55% and `clickable` ignores taps. The 48dp minimum
    // height gives a usable touch target.
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.55f)
            .heightIn(min = 48.dp)
            .border(BorderStroke(2.dp, c.lineStrong), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the label is centred on its own by the centred arrangement.
        if (icon != null) XIcon(icon, c.ink, 20.dp)
        Text(label, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** A full-width navigation row: icon, label and a chevron. */
@Composable
fun RowBtn(@DrawableRes icon: Int, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = Xgo.colors
    // The label's weight pushes the chevron to the row's far end, which is the left side under the
    // theme's right-to-left layout.
    Row(
        modifier.fillMaxWidth().heightIn(min = 56.dp)
            .background(c.surface, RoundedCornerShape(14.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XIcon(icon, tint = c.ink)
        Text(label, Modifier.weight(1f), color = c.ink, fontWeight = FontWeight.Bold)
        XIcon(R.drawable.ic_chev_left, tint = c.ink2, size = 18.dp)
    }
}

/**
 * Section heading; the top padding adds space above each heading on top of the column's spacing.
 */
@Composable
private fun Sub(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(top = 8.dp), color = Xgo.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
}

/** "+1,250" / "−1,250" / "0". */
private fun signed(n: Long): String = (if (n > 0) "+" else "") + Fmt.num(n)

/**
 * Maps the tone strings from `WalletLogic.signedTone` to colours; any value other than "pos" or
 * "neg" falls back to the secondary ink.
 */
@Composable
private fun toneColor(tone: String) = when (tone) {
    "pos" -> Xgo.colors.ok
    "neg" -> Xgo.colors.danger
    else -> Xgo.colors.ink2
}

/**
 * A notification counts as unread exactly when `readAt` is null. Unread ones get a brand border, a
 * leading dot and an extra-bold title.
 */
@Composable
private fun NoteCard(n: CaptainNotification, onClick: () -> Unit) {
    val c = Xgo.colors
    val unread = n.readAt == null
    Row(
        Modifier.fillMaxWidth()
            .background(c.surface, RoundedCornerShape(14.dp))
            .border(BorderStroke(1.dp, if (unread) c.brand else c.line), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (unread) Box(Modifier.padding(top = 6.dp).size(8.dp).background(c.brand, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(n.title, color = c.ink, fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Bold)
            // An empty body leaves no blank line in the card.
            if (n.body.isNotEmpty()) Text(n.body, color = c.ink2, fontSize = 14.sp)
            // `parseServerTime` can return null (the chart code guards for it); its result is
            // passed straight to `Fmt.syria` here.
            Text(Fmt.syria(Fmt.parseServerTime(n.createdAt)), color = c.ink2, fontSize = 12.sp)
        }
    }
}

/**
 * Shows one half of the stats pair: trip count, cash and earnings, with earnings emphasised.
 */
@Composable
private fun StatsCard(title: String, p: StatsPart, modifier: Modifier) {
    val c = Xgo.colors
    Column(
        modifier.background(c.surface, RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = c.ink, fontWeight = FontWeight.ExtraBold)
        Text("مشاوير: \u2066${Fmt.num(p.trips)}\u2069", color = c.ink2, fontSize = 14.sp)
        Text("كاش: \u2066${Fmt.num(p.cash)}\u2069", color = c.ink2, fontSize = 14.sp)
        Text("أرباح: \u2066${Fmt.num(p.earnings)}\u2069", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TxCard(r: TxRow) {
    val c = Xgo.colors
    Row(
        Modifier.fillMaxWidth()
            .background(c.surface, RoundedCornerShape(14.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The reason code is turned into its label, and a peer name, when present, is appended
            // after a middle dot.
            Text(WalletLogic.reasonAr(r.reason) + (r.peerName?.let { " · $it" } ?: ""), color = c.ink, fontWeight = FontWeight.Bold)
            r.note?.let { Text(it, color = c.ink2, fontSize = 13.sp) }
            Text(Fmt.syria(Fmt.parseServerTime(r.createdAt)), color = c.ink2, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("\u2066${signed(r.amount)}\u2069", color = toneColor(WalletLogic.signedTone(r.amount)),
                fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text("الرصيد \u2066${Fmt.num(r.balanceAfter)}\u2069", color = c.ink2, fontSize = 12.sp)
        }
    }
}

/** Daily nets of the loaded rows as bars around a zero line (gains above, deductions below). */
@Composable
private fun NetChart(rows: List<TxRow>) {
    val c = Xgo.colors
    // Rows are grouped by day key before summing. When a timestamp does not parse, its first ten
    // characters are used as the key instead.
    val days = WalletLogic.dailyNets(rows) { t -> Fmt.parseServerTime(t)?.let { Fmt.syriaDayKey(it) } ?: t.take(10) }
    // With no rows there is nothing to scale, so a short message replaces the chart and the
    // function returns early.
    if (days.isEmpty()) {
        Text("ما في حركات للرسم.", color = c.ink2, fontSize = 14.sp)
        return
    }
    // The palette is read here because `Xgo.colors` is composable and cannot be read inside the
    // Canvas draw lambda.
    val pos = c.ok; val neg = c.danger; val axis = c.lineStrong
    Column(
        Modifier.fillMaxWidth()
            .background(c.surface, RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Bars run left to right by day, whatever the layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Canvas(Modifier.fillMaxWidth().height(140.dp)) {
                // `WalletLogic.chartBars` lays the days out across the canvas's pixel size and
                // returns the zero line's y position and one rectangle per day.
                val (zero, bars) = WalletLogic.chartBars(days, size.width.toDouble(), size.height.toDouble(), 8.0)
                // The axis is drawn first so the bars paint over it.
                drawLine(axis, Offset(0f, zero.toFloat()), Offset(size.width, zero.toFloat()), 2f)
                bars.forEach { b ->
                    drawRect(if (b.net >= 0) pos else neg, Offset(b.x.toFloat(), b.y.toFloat()), Size(b.w.toFloat(), b.h.toFloat()))
                }
            }
            // The first and last day keys are turned back into timestamps by appending a midday
            // time, so they can be formatted as day and month. The end label is skipped for a
            // single day so it is not shown twice.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(Fmt.dayMonth(Fmt.parseServerTime(days.first().day + " 12:00:00")), color = c.ink2, fontSize = 12.sp)
                if (days.size > 1) Text(Fmt.dayMonth(Fmt.parseServerTime(days.last().day + " 12:00:00")), color = c.ink2, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A two-step transfer form. While `recipient` is null, only the inputs and a continue button
 * (`onPreview`) appear. Once a recipient is set, a summary with send and cancel buttons takes
 * over. Every input and button is disabled while `busy`.
 */
@Composable
private fun XferCard(x: XferUi, a: WalletActions) {
    val c = Xgo.colors
    Column(
        Modifier.fillMaxWidth()
            .background(c.surface, RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("💸 حوّل لكابتن تاني", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        // Each field reports raw text changes to its action callback; nothing is parsed or
        // validated here.
        Field(x.phone, "رقم موبايل الكابتن (09…)", KeyboardType.Phone, x.busy, a.onPhone)
        Field(x.amount, "المبلغ (ل.س)", KeyboardType.Number, x.busy, a.onAmount)
        x.error?.let {
            Text(it, Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(8.dp)).padding(12.dp, 8.dp),
                color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        if (x.recipient == null) {
            // The continue button's label switches to a checking text while busy.
            XBtn(if (x.busy) "عم نتأكد…" else "متابعة", BtnStyle.PRIMARY, Modifier.fillMaxWidth(), enabled = !x.busy, onClick = a.onPreview)
        } else {
            // The formatted `amountView` is preferred, falling back to the amount exactly as
            // typed.
            Text("رح تحوّل \u2066${x.amountView ?: x.amount} ل.س\u2069 لـ ${x.recipient}", color = c.ink, lineHeight = 24.sp)
            XBtn(if (x.busy) "عم نحوّل…" else "حوّل", BtnStyle.PRIMARY, Modifier.fillMaxWidth(), enabled = !x.busy, onClick = a.onSend)
            XBtn("إلغاء", BtnStyle.SECONDARY, Modifier.fillMaxWidth(), enabled = !x.busy, onClick = a.onCancel)
        }
    }
}

/**
 * A single-line, themed text field forced to left-to-right layout, with a hint shown only while
 * the value is empty.
 */
@Composable
private fun Field(value: String, hint: String, type: KeyboardType, busy: Boolean, onChange: (String) -> Unit) {
    val c = Xgo.colors
    // Phone numbers and amounts are typed left to right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // `BasicTextField` gives the field no built-in chrome, so the background, border and
        // padding all come from this modifier and the decoration box.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                .background(c.surface, RoundedCornerShape(14.dp))
                .border(BorderStroke(2.dp, c.lineStrong), RoundedCornerShape(14.dp)),
            textStyle = TextStyle(color = c.ink, fontSize = 18.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = type),
            cursorBrush = SolidColor(c.ink),
            decorationBox = { inner ->
                Box(Modifier.padding(horizontal = 16.dp).heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn in the same box underneath the inner field and disappears
                    // as soon as the value is not empty.
                    if (value.isEmpty()) Text(hint, color = c.ink2, fontSize = 16.sp)
                    inner()
                }
            },
        )
    }
}
