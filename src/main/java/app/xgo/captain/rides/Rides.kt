/*
 * Renders a driver's ride history as week sections inside one scrolling column, driven by the
 * state that RidesController exposes. When offline, a placeholder with a button that calls
 * onOnline replaces the list. Otherwise each week in vm.weeks goes through Week, which builds a
 * header from its label and its completed rides and then draws a RideCard per row. Below the weeks
 * sit any error from vm.err and a button that calls vm::loadMore while vm.more is true.
 */
package app.xgo.captain.rides

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.R
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.ride.RideLogic
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.theme.XgoColors
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.XBtn
import app.xgo.captain.wallet.SecBtn

// صفحة الرحلات: رحلات السائق مجمّعة حسب الأسبوع.

@Composable
fun RidesScreen(
    online: Boolean,
    vm: RidesController,
    onOnline: () -> Unit,
) {
    val c = Xgo.colors
    // The whole content sits in a verticalScroll Column rather than a lazy list, so every row of
    // every loaded week is composed at once.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp, 12.dp, 12.dp, 120.dp)) {
        if (!online) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                XIcon(R.drawable.ic_ride, c.ink2, size = 48.dp)
                Text("سجل الرحلات مو متاح هلق — فيك تشوف مشاويرك بحركات حسابك.", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                XBtn("افتح حسابي", BtnStyle.PRIMARY, onClick = onOnline)
            }
        } else {
            // Weeks render in the controller's order, and any error text appears below them rather
            // than replacing them.
            for (wk in vm.weeks) Week(wk)
            vm.err?.let { m ->
                Text(m, color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(8.dp)).padding(12.dp, 8.dp))
            }
            // The button is disabled while vm.loading is true, so a tap cannot start a second
            // loadMore before the first one finishes.
            if (vm.more) SecBtn("رحلات أقدم", onClick = vm::loadMore, enabled = !vm.loading)
        }
    }
}

@Composable private fun Week(wk: RidesWeek) {
    val c = Xgo.colors
    // Only rows with status "DONE" feed the header count and total, but all rows are still listed
    // below the header.
    val done = wk.rows.filter { it.status == "DONE" }
    // A non-null label is split on '|', and each piece is trimmed, parsed as server time and
    // formatted as day and month. The pieces are joined with " – ", so a two-part label becomes a
    // date range. A null label falls back to the week number as text.
    val label = wk.label
        ?.split('|')?.joinToString(" – "
        ) { Fmt.dayMonth(Fmt.parseServerTime(it.trim())) } ?: "${wk.week}"
    // A null fare counts as zero. For example, done fares of 5000, null and 3000 give a total of
    // 8000.
    val total = done.sumOf { it.fare ?: 0L }
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        Row(
            modifier = Modifier.padding(2.dp, 0.dp, 2.dp, 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            XIcon(R.drawable.ic_clock, c.ink)
            Text(label, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp, modifier = Modifier.weight(1f))
            Text("${done.size} رحلة · ${Fmt.num(total)} ل.س", color = c.ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 17.5.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This message shows only when the week has no rows at all. A week with only cancelled
            // rows lists them under a header reading zero rides.
            if (wk.rows.isEmpty()) Text("ما في رحلات بهالأسبوع.", color = c.ink2, fontSize = 14.sp)
            for (r in wk.rows) RideCard(r)
        }
    }
}

/**
 * The card border is one of two fixed colours, chosen by whether the theme is dark.
 */
private fun cardBorderOf(c: XgoColors): Color = if (c.isDark) Color(0xFF796523) else Color(0xFFEFE7D6)

/** بطاقة رحلة واحدة. */
@Composable private fun RideCard(r: RideRow) {
    val c = Xgo.colors
    // Any status outside the four listed ones gets the neutral surface2 badge background.
    val badgeBg = when (r.status) {
        "DONE" -> c.okSoft
        "CANCELLED" -> c.dangerSoft
        "DISPATCHING" -> c.warnSoft
        "ASSIGNED" -> c.infoSoft
        else -> c.surface2
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(c.block, RoundedCornerShape(18.dp))
            .border(BorderStroke(1.5.dp, cardBorderOf(c)), RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            val s = r.stars
            // A rating from 1 to 5 gives filled stars followed by empty ones up to five, so 3
            // gives ★★★☆☆. A null or non-positive rating shows five faded empty stars.
            if (s != null && s > 0) {
                Text("★".repeat(s) + "☆".repeat(5 - s), color = Color(0xFFF5C518), fontSize = 17.85.sp, letterSpacing = 2.sp)
            } else {
                Text("☆☆☆☆☆", color = c.sbInk2.copy(alpha = 0.5f), fontSize = 17.85.sp, letterSpacing = 2.sp)
            }
            Text(
                RideLogic.statusAr(r.status), color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(badgeBg, RoundedCornerShape(99.dp)).padding(10.dp, 2.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f, false) lets the id shrink to fit without claiming spare width, so the
            // time row takes the rest and stays aligned to the end.
            Text("${r.id}", color = c.onBlock, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f, false))
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // A missing timestamp renders as empty text, so the row keeps its layout.
                Text(if (r.at != null) Fmt.syria(r.at) else "", color = c.sbInk2, fontSize = 14.sp)
            }
        }
        for ((icon, txt) in listOf(
            Pair(R.drawable.ic_account, r.fromText),
            Pair(R.drawable.ic_pin, r.toText),
        )) {
            // Both null and empty place names become a dash.
            val t = txt?.ifEmpty { null } ?: "—"
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                XIcon(icon, c.blockBrand, size = 18.dp)
                Text(t, color = c.onBlock, fontWeight = FontWeight.Bold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Fare and commission each appear only when they are non-null. The commission is
            // negated before formatting, so 500 is passed to Fmt.num as -500.
            r.fare?.let { f ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("الأجرة: ", color = c.sbInk2, fontSize = 14.sp)
                    Text(Fmt.num(f), color = c.blockBrand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            r.commission?.let { cm ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("العمولة: ", color = c.sbInk2, fontSize = 14.sp)
                    Text(Fmt.num(-cm), color = c.blockBrand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
