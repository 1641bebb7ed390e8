/*
 * Renders a horizontal pager of ride-offer cards, one card per offer, with fare, countdown, route,
 * distances, notes, any recent error and an accept/decline footer. OffersPager maps each page to
 * an offer, picks its position in the feed and its still-fresh error, then hands them to
 * OfferCard. OfferCard reads the shared State for accept blocking, pending accept, clock skew and
 * config, and calls helpers from Rules and Fmt. Accepting goes through HoldButton, which only
 * calls back after a press held for the configured time. Declining and accepting are reported
 * through OfferActions with the offer id.
 */
package app.xgo.captain.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.core.Offer
import app.xgo.captain.core.Rules
import app.xgo.captain.core.State
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.ride.DiscountLine
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.theme.XgoColors
import app.xgo.captain.ui.XgoEase

// Offer cards, shown as a horizontal pager at the bottom of the screen.

// inner cell fill
private fun cellOf(c: XgoColors) = if (c.isDark) Color(0xFF1F1F1E) else Color(0xFFFAF6EE)
// track / divider colour
private fun trackOf(c: XgoColors) = if (c.isDark) Color(0xFF343432) else Color(0xFFEFE7D6)
// warning / decline accent
private fun declineAccentOf(c: XgoColors) = if (c.isDark) Color(0xFFE07A62) else Color(0xFFE5484D)
// decline ink
private fun declineInkOf(c: XgoColors) = if (c.isDark) Color(0xFFF3A08D) else Color(0xFFC4262B)

/**
 * Pages come from the given offers list; cardErr maps an offer id to a message and the time it was
 * logged, compared against nowMs to decide whether it still shows.
 */
@Composable
fun OffersPager(
    state: State,
    offers: List<Offer>,
    nowMs: Long,
    cardErr: Map<Long, Pair<String, Long>>,
    slot: Int,
    actions: OfferActions,
    pager: PagerState,
) {
    // Keying pages by offer id keeps each card's state tied to its offer when the list reorders or
    // shrinks; the index is only used when the page is out of range.
    HorizontalPager(
        state = pager,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        pageSpacing = 12.dp,
        verticalAlignment = Alignment.Bottom,
        key = { index -> offers.getOrNull(index)?.id ?: index },
    ) { page ->
        val o = offers.getOrNull(page) ?: return@HorizontalPager
        Box(contentAlignment = Alignment.TopStart) {
            // position in the full feed list; falls back to the page index when
            // the offer isn't in the feed
            val feedIndex = state.feed.offers.indexOf(o).let { if (it < 0) page else it }
            // card errors older than 12 s are no longer shown
            // An error shows while it is younger than 12 000 ms. Logged at 1 000, it shows at 12
            // 999 and is hidden from 13 000. A timestamp ahead of nowMs gives a negative age and
            // still shows.
            val err = cardErr[o.id]?.takeIf { nowMs - it.second < 12_000L }?.first
            // The card gets the feed position rather than the page number, so its pickup badge
            // numbers match the full feed even when the pager shows a subset.
            OfferCard(o, state, feedIndex, nowMs, err, slot, actions)
        }
    }
}

/**
 * Builds one offer card top to bottom: grip, countdown bar, fare hero with chips, optional
 * discount line, route, distance tiles, notes, error and the accept/decline footer.
 */
@Composable
fun OfferCard(
    o: Offer, state: State, index: Int, nowMs: Long, err: String?, slot: Int,
    actions: OfferActions,
) {
    val tc = Xgo.colors
    val sh = RoundedCornerShape(24.dp)
    // A non-null result means accepting is blocked; it is folded into the hold button's blocked
    // flag below.
    val acceptBlock = Rules.acceptBlock(state)
    val acceptPending = state.acceptPending != null // some offer is being accepted
    val pending = state.acceptPending == o.id // this offer is being accepted
    // seconds left and remaining fraction of the offer window
    val expSec = Rules.offerLeft(o.offerExpiresAt, nowMs, state.skew, state.config.offerSeconds)
    // Five seconds left is urgent, six is not; with no countdown nothing is urgent.
    val urgent = expSec != null && expSec.first <= 5

    // Shadow comes before background so it draws outside the filled shape, the border is drawn
    // over the fill, and padding comes last so the fill and border cover the whole card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(18.dp, sh, ambientColor = Color.Black, spotColor = Color.Black)
            .background(tc.block, sh)
            .border(BorderStroke(1.dp, tc.blockBrand.copy(alpha = 0.55f)), sh)
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Grip
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(Modifier.size(40.dp, 4.dp).background(trackOf(tc), CircleShape))
        }

        // Offer countdown bar
        if (expSec != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(trackOf(tc), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width follows the remaining fraction, clamped to 0..1, so 0.3 fills 30%
                // of the track and out-of-range values stay inside it; it turns to the decline
                // accent once urgent.
                Box(
                    Modifier
                        .fillMaxWidth(expSec.second.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(if (urgent) declineAccentOf(tc) else tc.blockBrand, CircleShape),
                )
            }
        }

        // Fare hero with the countdown and car-type chips beside it
        Row(
            Modifier
                .fillMaxWidth()
                .background(tc.blockBrand.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
                .border(BorderStroke(1.dp, tc.blockBrand.copy(alpha = 0.45f)), RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fare column takes the remaining width.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("الأجرة المتوقعة", color = tc.sbInk2, fontSize = 13.sp)
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontSize = 30.sp)) {
                            // If a fare object exists its original amount is shown even when that
                            // is null, which then prints the dash; the plain price is only used
                            // when there is no fare at all.
                            val amount = o.fare.let { if (it != null) it.original else o.price }
                            append(amount?.let(Fmt::num) ?: "—")
                        }
                        withStyle(SpanStyle(fontSize = 15.sp)) {
                            // The currency suffix sits in a smaller span of the same bold
                            // brand-coloured text.
                            append(" ل.س")
                        }
                    },
                    color = tc.blockBrand, fontWeight = FontWeight.ExtraBold, lineHeight = 36.sp,
                )
            }
            // Chips on top, offer age beneath.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Countdown chip, highlighted in the last 5 seconds.
                    if (expSec != null) {
                        // The chip shows whole seconds from the countdown pair's first value.
                        Chip(R.drawable.ic_clock, expSec.first.toString(),
                            if (urgent) declineInkOf(tc) else tc.onBlock,
                            if (urgent) declineAccentOf(tc).copy(alpha = 0.18f) else cellOf(tc))
                    }
                    // Blank car types are skipped, so whitespace-only values show no chip.
                    o.carType?.takeIf { it.isNotBlank() }?.let {
                        Chip(R.drawable.ic_car_fill, it, tc.blockBrand, tc.blockBrand.copy(alpha = 0.14f))
                    }
                }
                // The age line only appears when the creation time parses; the millisecond
                // difference is turned into seconds, so 90 000 ms is passed as 90.0.
                Fmt.parseServerTime(o.createdAt)?.let { createdMs ->
                    Text("من " + Fmt.age((nowMs - createdMs) / 1000.0), color = tc.sbInk2, fontSize = 12.sp)
                }
            }
        }
        // Discounted fare line
        o.fare?.let {
            // Shown only when the offer carries a fare object.
            DiscountLine(
                it, tc.blockBrand, tc.blockBrand.copy(alpha = 0.14f))
        }

        // Route list — single card: pickup on top, dropoff below
        Column(
            Modifier
                .fillMaxWidth()
                .background(cellOf(tc), RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only null or empty text falls back to the placeholder; a blank string is shown as
            // is.
            val pickup = o.fromText?.takeIf { it.isNotEmpty() } ?: "بلا عنوان"
            RouteStop(
                pickup = true, label = "نقطة الانطلاق", big = pickup,
                badge = (index + 1).toString().takeIf { o.pickupLat != null },
            )
            // route line between stops
            Box(Modifier.padding(start = 13.dp).size(2.dp, 16.dp).background(trackOf(tc)))
            // Same fallback rule as the pickup: null or empty text gets the placeholder.
            val dropoff = o.toText?.takeIf { it.isNotEmpty() } ?: "الوجهة مو محددة"
            RouteStop(pickup = false, label = "الوجهة", big = dropoff, badge = null)
        }

        // Distance to the pickup, or a hint why it can't be shown.
        val pickLat = o.pickupLat
        // Copying the coordinates and position into locals lets the null checks below narrow them
        // to non-null.
        val pickLng = o.pickupLng
        val pos = state.pos
        // Three cases: no pickup coordinates gives no value and a hint about the missing location,
        // coordinates without our position give no value and a locating hint, and both present
        // give the great-circle distance with an approximate hint.
        val (dPick, dHint) = if (pickLat != null && pickLng != null) {
            if (pos == null) null to "لسا عم نحدد موقعك"
            else Fmt.dist(Fmt.haversineKm(pos.lat, pos.lng, pickLat, pickLng)) to "تقريباً"
        } else null to "الزبون ما بعت موقعه"
        // Two distance tiles separated by a thin rule.
        Row(
            Modifier
                .fillMaxWidth()
                .background(cellOf(tc), RoundedCornerShape(18.dp))
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When dPick is null the tile shows only its hint in place of a value.
            DistTile(
                R.drawable.ic_car_fill, "المسافة للزبون", dPick, dHint,
                Modifier.weight(1f),
            )
            // A one-pixel-wide rule between the two equally weighted tiles.
            Box(Modifier.size(width = 1.dp, height = 52.dp).background(trackOf(tc)))
            // The trip distance tile never has a hint.
            DistTile(
                R.drawable.ic_route, "مسافة الرحلة",
                Fmt.dist(o.distanceKm), null, Modifier.weight(1f),
            )
        }

        // Empty notes are left out entirely.
        o.notes?.takeIf { it.isNotEmpty() }?.let {
            Text(
                it, modifier = Modifier.fillMaxWidth().background(cellOf(tc), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = tc.onBlock, fontSize = 14.sp,
            )
        }
        // Rejection feedback
        if (err != null) {
            // Shown only while OffersPager still considers the error fresh.
            Text(
                err, modifier = Modifier
                    .fillMaxWidth()
                    .background(tc.dangerSoft, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = tc.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }

        // Footer: hold-to-accept and decline.
        Row(
            Modifier.padding(top = 2.dp).height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Blocked covers both a rule block and another offer being accepted; this offer's own
            // pending state is passed separately so its button stays undimmed and shows the
            // confirming label.
            HoldButton(
                modifier = Modifier.weight(1.4f).fillMaxHeight(),
                blocked = acceptBlock != null || (acceptPending && !pending),
                pending = pending,
                holdMs = state.config.slideMs.toLong(),
                slot = slot,
                buzz = actions.buzz,
                onAccept = { heldMs -> actions.onAccept(o.id, heldMs) },
            )
            // Decline — dimmed and disabled while this offer is being accepted.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .alpha(if (pending) 0.5f else 1f)
                    .background(cellOf(tc), RoundedCornerShape(16.dp))
                    .clickable(enabled = !pending) { actions.onDecline(o.id) },
                contentAlignment = Alignment.Center,
            ) {
                // Label stays at full strength while enabled and dims with the box while this
                // offer is pending.
                Text(
                    "رفض",
                    color = declineInkOf(tc),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 19.8.sp,
                )
            }
        }
    }
}

/** Small icon + text chip (countdown / car type). */
@Composable
private fun Chip(iconRes: Int, text: String, contentColor: Color, bgColor: Color) {
    // Icon and text share one colour on a rounded tinted background.
    Row(
        Modifier
            .background(bgColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the chip's content colour.
        XIcon(iconRes, contentColor, 15.dp)
        Text(text, color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 15.sp)
    }
}

// route stop row
@Composable
private fun RouteStop(pickup: Boolean, label: String, big: String, badge: String?) {
    // One route stop: a tinted circle icon, a small label over bold text, and an optional numbered
    // badge at the end.
    val tc = Xgo.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stop icon on a tinted circle: ring for pickup, pin for dropoff.
        Box(
            Modifier.size(28.dp).background(
                if (pickup) tc.blockBrand.copy(alpha = 0.18f)
                else declineAccentOf(tc).copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Pickup gets a brand-coloured ring, dropoff a pin in the decline ink.
            if (pickup) {
                Box(Modifier.size(12.dp).border(BorderStroke(3.dp, tc.blockBrand), CircleShape))
            } else {
                XIcon(R.drawable.ic_pin, declineInkOf(tc), 16.dp)
            }
        }
        // The text column takes the remaining width so long addresses wrap instead of pushing the
        // badge out.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.Top, // label on top, text underneath
            horizontalAlignment = Alignment.Start) {
            Text(label, color = tc.sbInk2, fontSize = 12.sp)
            Text(big, color = tc.onBlock, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                lineHeight = 21.sp)
        }
        // Only the pickup row is given a badge, and only when the offer has a pickup latitude.
        if (badge != null) {
            // Numbered pickup badge
            Box(Modifier.size(26.dp).background(tc.blockBrand, CircleShape), contentAlignment = Alignment.Center) {
                Text(badge, color = tc.onBrand, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 26.sp)
            }
        }
    }
}

// distance tile: icon on top, label, value and an optional hint
@Composable
private fun DistTile(icon: Int, label: String, value: String?, sub: String?, modifier: Modifier) {
    // A centred tile with an icon box, label, optional value and optional hint.
    val tc = Xgo.colors
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(30.dp).background(tc.blockBrand.copy(alpha = 0.16f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) { XIcon(icon, tc.blockBrand, 18.dp) }
        Text(label, color = tc.sbInk2, fontSize = 12.sp)
        // A null value leaves just the label and hint, which is how the pickup tile shows why no
        // distance is known.
        if (value != null)
            Text(value, color = tc.onBlock, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                lineHeight = 21.sp)
        if (sub != null) Text(sub, color = tc.sbInk2, fontSize = 11.sp)
    }
}

/**
 * A labelled cell: a small grey label above whatever content the caller passes, on the inner cell
 * fill.
 */
@Composable
private fun Cell(s: String, m: Modifier, content: @Composable () -> Unit) {
    val tc = Xgo.colors
    Column(
        m
            .background(cellOf(tc), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(s, color = tc.sbInk2, fontSize = 13.sp)
        content()
    }
}

/**
 * Large bold number text in the block ink colour.
 */
@Composable private fun Num(s: String) {
    Text(s, color = Xgo.colors.onBlock, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
        lineHeight = 21.25.sp)
}

// Hold-to-accept button: accepts once a press has lasted holdMs; shorter
// presses do nothing.
@Composable
fun HoldButton(
    modifier: Modifier, blocked: Boolean, pending: Boolean, holdMs: Long, slot: Int,
    buzz: (Long) -> Unit, onAccept: (Long) -> Unit,
) {
    // Locked means presses are ignored; blocked alone also dims the button, while pending instead
    // shows a pulsing glow and a confirming label.
    val tc = Xgo.colors
    // Locked while accepting is blocked or this offer is already pending.
    val locked = blocked || pending
    // While pending, prog swings 0 to 1 and back in 500 ms each way; otherwise it stays 0 and no
    // glow is drawn.
    val prog = if (pending) rememberInfiniteTransition(label = "hp").animateFloat(
        0f, 1f, infiniteRepeatable(tween(500, easing = XgoEase), RepeatMode.Reverse), label = "p",
    ).value else 0f
    val sh = RoundedCornerShape(16.dp)
    // Alpha wraps everything, and drawBehind comes before the background so the glow is painted
    // under the filled button and may spread past its bounds.
    Box(
        modifier
            // Dimmed when blocked.
            .alpha(if (blocked && !pending) 0.5f else 1f)
            // Pulsing glow behind the button while the accept is pending.
            .drawBehind {
                // At prog 0.5 the glow has alpha 0.1, extends 4 dp past each edge (8 dp wider and
                // taller) and has a 20 dp corner radius; at 0 nothing is drawn.
                if (prog > 0f) drawRoundRect(
                    tc.blockBrand.copy(alpha = prog * 0.2f),
                    topLeft = Offset(-8.dp.toPx() * prog, -8.dp.toPx() * prog),
                    size = Size(size.width + 16.dp.toPx() * prog, size.height + 16.dp.toPx() * prog),
                    cornerRadius = CornerRadius(16.dp.toPx() + 8.dp.toPx() * prog),
                )
            }
            .background(tc.blockBrand, sh)
            .pointerInput(locked, holdMs) {
                // The pointer block restarts whenever locked or holdMs changes, so each gesture
                // sees the current values of those two.
                awaitEachGesture {
                    // The press is still awaited when locked, so taps on a locked button are taken
                    // and then dropped.
                    val down = awaitFirstDown()
                    if (locked) return@awaitEachGesture
                    // A cancelled press gives null and ends the gesture without accepting.
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // Hold time comes from the two event uptimes; with holdMs 800, a press from
                    // 1000 to 1700 gives 700 and does nothing, while one released at 1900 gives
                    // 900 and accepts.
                    val heldMs = up.uptimeMillis - down.uptimeMillis
                    if (heldMs < holdMs) return@awaitEachGesture
                    // Feedback runs first, then the accept callback, and both receive the measured
                    // hold time.
                    buzz(heldMs)
                    onAccept(heldMs)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The label switches to the confirming text while this offer is pending.
        Text(
            if (pending) "عم نأكّد…" else "قبول الرحلة",
            color = tc.onBrand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}
