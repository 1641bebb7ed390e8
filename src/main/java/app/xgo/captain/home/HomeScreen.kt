package app.xgo.captain.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.core.FeedPhase
import app.xgo.captain.core.Rules
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.BannerDef
import app.xgo.captain.frame.Banners
import app.xgo.captain.frame.FrameState
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.ShiftPhase
import app.xgo.captain.frame.Tone
import app.xgo.captain.frame.XIcon
import app.xgo.captain.frame.XIconWord
import app.xgo.captain.theme.Dimen
import app.xgo.captain.theme.DotTone
import app.xgo.captain.theme.FontSize
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.XBtn

/**
 * The offers home: the map ([overlay]) under a header with the shift state and button, the
 * banners, the map controls, and at the bottom either the offers pager ([pageContent]) or the
 * empty-list card.
 */
@Composable
fun HomeScreen(
    state: State,
    ui: HomeUi,
    actions: HomeActions,
    frame: FrameState,
    banners: List<BannerDef>,
    nowMs: Long,
    offersPresent: Boolean,
    pageContent: @Composable () -> Unit = emptyContent,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val c = Xgo.colors
    Box(Modifier.fillMaxSize().background(c.bg)) {
        // The map and its pins lie under everything else.
        overlay()
        Column(Modifier.fillMaxSize()) {
            HomeHeader(frame, actions)
            Banners(banners, actions.onBanner, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
            // Wallet balance and the map notes.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                frame.balance?.let { MapChip(R.drawable.ic_wallet_fill, Fmt.money(it), onClick = actions.onWallet) }
                if (ui.mapFailed) MapChip(null, "ما قدرنا نحمّل الخريطة")
                else if (ui.heatOn && ui.heatHasCells && ui.heatNote.isNotEmpty()) MapChip(R.drawable.ic_flame, ui.heatNote)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Map controls on the end side; they scroll when an offer card leaves them little room.
                Column(
                    Modifier.align(Alignment.BottomEnd).verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MapControl(R.drawable.ic_palette, "الخريطة", false, actions.onFilter)
                    MapControl(R.drawable.ic_flame, "الطلب", ui.heatOn, actions.onHeat)
                    MapControl(R.drawable.ic_radar, "المدى", ui.radarOn, actions.onRadar)
                    MapControl(if (c.isDark) R.drawable.ic_sun else R.drawable.ic_moon, if (c.isDark) "نهاري" else "ليلي", false, actions.onTheme)
                    MapControl(R.drawable.ic_navigate, "لحاق", ui.follow, actions.onFollow)
                    MapControl(R.drawable.ic_pin, "موقعي", false, actions.onLocate)
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                state.notice?.let { n -> NoticeLine(n.text, n.tone) }
                if (frame.activeRideId != null) ActiveRideBar(actions.onActive)
                val block = Rules.acceptBlock(state)
                if (offersPresent) {
                    // A ring around the pill while an offer is less than 10 s old.
                    if (state.feed.offers.any { Rules.isFresh(state, it.id, nowMs) }) {
                        Box(Modifier.border(BorderStroke(2.dp, c.brand), RoundedCornerShape(Dimen.rLg)).padding(2.dp)) {
                            MapChip(R.drawable.ic_bell, "طلب جديد!")
                        }
                    }
                    block?.fix?.let { fix -> FixLine(block.text, fix, actions.onFix) }
                    pageContent()
                } else {
                    EmptyCard(state, frame, block?.fix, actions.onFix)
                }
            }
        }
    }
}

/** Header: menu, title with the shift strip, rides, inbox and the shift button. */
@Composable
private fun HomeHeader(frame: FrameState, actions: HomeActions) {
    val c = Xgo.colors
    val st = FrameText.shiftTexts(frame)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Dimen.tbH)
            .background(c.surface)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Menu: three bars, with a dot for unread items or an active ride.
        Box(Modifier.size(Dimen.tapCap).clickable(onClick = actions.onMenu), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                repeat(3) { Box(Modifier.size(20.dp, 2.5.dp).background(c.ink, CircleShape)) }
            }
            if (FrameText.menuDot(frame)) {
                Box(Modifier.align(Alignment.TopEnd).offset(x = (-8).dp, y = 8.dp).size(9.dp).background(DotTone.menuDot, CircleShape))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(FrameText.homeTitle(frame), color = c.ink, fontSize = FontSize.lg, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(toneColor(st.dot), CircleShape))
                Text(st.sub, color = c.ink2, fontSize = FontSize.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        HeaderIcon(R.drawable.ic_calendar, "رحلاتي", 0, actions.onCalendar)
        HeaderIcon(R.drawable.ic_bell, "الرسائل", frame.inboxUnread, actions.onInbox)
        XBtn(
            FrameText.shiftButton(frame.shift),
            if (frame.shift == ShiftPhase.OFF) BtnStyle.PRIMARY else BtnStyle.SECONDARY,
            enabled = frame.shift != ShiftPhase.STOPPING,
            height = 40.dp, fontSize = FontSize.md,
            onClick = actions.onShift,
        )
    }
}

@Composable
private fun HeaderIcon(icon: Int, word: String, count: Int, onClick: () -> Unit) {
    val c = Xgo.colors
    Box(Modifier.size(Dimen.tapCap).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        XIconWord(icon, word, c.ink)
        if (count > 0) {
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = 6.dp)
                    .heightIn(min = 16.dp).background(c.danger, CircleShape).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (count > 99) "99+" else Fmt.num(count), color = Color.White, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 14.sp)
            }
        }
    }
}

private fun toneColor(t: Tone): Color = when (t) {
    Tone.OK -> DotTone.ok
    Tone.WARN -> DotTone.warn
    Tone.DANGER -> DotTone.danger
    Tone.OFF -> Color(0xFF9A9385)
}

/** The short-lived notice (offer gone, taken by another captain, ...). */
@Composable
private fun NoticeLine(text: String, tone: String) {
    val c = Xgo.colors
    val bg = when (tone) { "danger" -> c.dangerSoft; "warn" -> c.warnSoft; else -> c.infoSoft }
    Text(
        text,
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(Dimen.rMd))
            .background(bg, RoundedCornerShape(Dimen.rMd))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = c.ink, fontSize = FontSize.sm, fontWeight = FontWeight.Bold,
    )
}

/** The way back to the active ride. */
@Composable
private fun ActiveRideBar(onActive: () -> Unit) {
    val c = Xgo.colors
    Row(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(Dimen.rLg))
            .background(c.block, RoundedCornerShape(Dimen.rLg))
            .border(BorderStroke(1.dp, c.blockBrand), RoundedCornerShape(Dimen.rLg))
            .clickable(onClick = onActive)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XIcon(R.drawable.ic_ride, c.blockBrand, 22.dp)
        Text("عندك مشوار شغّال — افتحه", Modifier.weight(1f), color = c.onBlock, fontSize = FontSize.md,
            fontWeight = FontWeight.ExtraBold)
        XIcon(R.drawable.ic_chev_left, c.onBlock, 18.dp)
    }
}

private fun fixLabel(fix: String): String = when (fix) {
    "shift" -> "ابدأ الوردية"
    "topup" -> "اشحن رصيدك"
    else -> "جرّب هلق"
}

/** Why accepting is blocked, with the button that fixes it. */
@Composable
private fun FixLine(text: String, fix: String, onFix: (String) -> Unit) {
    val c = Xgo.colors
    Row(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(Dimen.rLg))
            .background(c.surface, RoundedCornerShape(Dimen.rLg))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = c.ink, fontSize = FontSize.sm, fontWeight = FontWeight.Bold)
        XBtn(fixLabel(fix), BtnStyle.PRIMARY, height = 40.dp, fontSize = FontSize.sm) { onFix(fix) }
    }
}

/** No offers: the reason, a retry when the feed is failing, and the block's fix. */
@Composable
private fun EmptyCard(state: State, frame: FrameState, fix: String?, onFix: (String) -> Unit) {
    val c = Xgo.colors
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(20.dp))
            .background(c.surface, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.width(40.dp).height(4.dp).background(c.line, CircleShape))
        Text(
            Rules.emptyText(state.feed.reason, state.shift is ShiftState.On),
            color = c.ink, fontSize = FontSize.md, fontWeight = FontWeight.Bold,
        )
        val feedDown = state.feed.phase == FeedPhase.ERROR || frame.feedStale || !frame.online
        if (feedDown) {
            XBtn("جرّب هلق", BtnStyle.SECONDARY, Modifier.fillMaxWidth()) { onFix("retry") }
        }
        if (fix != null) {
            XBtn(fixLabel(fix), BtnStyle.PRIMARY, Modifier.fillMaxWidth(), height = Dimen.tapCapPrimary) { onFix(fix) }
        }
    }
}
