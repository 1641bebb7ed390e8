/*
 * Builds a stateless navigation screen as one full-height column with three parts: a top bar, an
 * optional maneuver banner and a map card that takes the remaining height. The top bar places the
 * centered ETA between pill buttons drawn by Bar. Each button click goes straight to a caller
 * callback. The screen keeps no state of its own, so the voice glyph and the banner change only
 * when the caller recomposes it with new voiceOn and banner values. The caller's map content is
 * drawn inside the card's Box.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.frame.XIcon
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/**
 * Navigation screen:
 *   - Top bar: "رجوع" (back) + ETA text + voice-mute toggle +
 *     "Google" button.
 *   - Maneuver banner: 56dp brand tile with the arrow, 24sp distance,
 *     instruction text and an optional "then" chip.
 *   - Map fills the rest of the screen inside a rounded card.
 *
 * The map slot is filled by the caller; this composable owns the
 * chrome, the caller owns the renderer.
 */
@Composable
fun NavScreen(
    eta: String,
    voiceOn: Boolean,
    banner: NavBanner?,
    onBack: () -> Unit,
    onVoice: () -> Unit,
    onGoogle: () -> Unit,
    map: @Composable BoxScope.() -> Unit,
) {
    val colors = Xgo.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar — "رجوع" + ETA + voice + Google
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clicking anywhere on the back pill, icon or label, calls onBack, because Bar puts
            // the clickable on the whole bordered row.
            Bar(onClick = onBack) {
                XIcon(drawable = R.drawable.ic_chev_right, tint = colors.ink)
                Text(
                    "رجوع",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    color = colors.ink,
                    lineHeight = 19.2.sp,
                )
            }
            // Only the ETA has weight(1f), so it takes the width the three unweighted pills leave.
            // With maxLines 1 and Ellipsis, a long ETA is cut short on one line and the buttons
            // stay on screen.
            Text(
                text = eta,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = colors.ink,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The emoji shows only the voiceOn that was passed in. Tapping calls onVoice, and the
            // glyph flips only after the caller supplies the new value.
            Bar(onClick = onVoice) {
                Text(
                    if (voiceOn) "🔊" else "🔇",
                    fontSize = 16.sp,
                    lineHeight = 19.2.sp,
                )
            }
            // Opens nothing itself. It only forwards the click to onGoogle.
            Bar(onClick = onGoogle) {
                XIcon(drawable = R.drawable.ic_navigate, tint = colors.ink)
                Text(
                    "Google",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    color = colors.ink,
                    lineHeight = 19.2.sp,
                )
            }
        }

        // Maneuver banner — only rendered when a banner is present:
        // arrow in a brand tile, distance + instruction, optional "then"
        // chip.
        banner?.let { b ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = Color.Black,
                        spotColor = Color.Black,
                    )
                    .background(Color(0xFF0E0E0E), RoundedCornerShape(16.dp))
                    .border(2.dp, colors.brand, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // The fixed 56dp size keeps the arrow tile square. The weighted column beside it
                // cannot squeeze it, so only the text column gives up width.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(colors.brand, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // lineHeight equals fontSize, 33.6sp, so the single arrow glyph gets no extra
                    // line spacing and stays centered in the 56dp tile.
                    Text(
                        b.arrow, fontSize = 33.6.sp,
                        color = Color(0xFF0A0A0A), fontWeight = FontWeight.ExtraBold,
                        lineHeight = 33.6.sp,
                    )
                }
                // weight(1f) gives this column whatever width is left after the 56dp tile, the
                // 12dp gaps and the then chip if there is one. Long instruction text therefore
                // wraps here instead of pushing the chip out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        b.dist,
                        fontWeight = FontWeight.Bold,
                        fontSize = 24.sp,
                        color = colors.brand,
                        lineHeight = 28.8.sp,
                    )
                    Text(
                        b.text,
                        color = Color(0xFFFFFFFF),
                        fontSize = 16.3.sp,
                        lineHeight = 23.7.sp,
                    )
                }
                // The chip is added only when then is non-null, and the row then keeps one fewer
                // 12dp gap when it is absent. align(Alignment.Bottom) lines it up with the
                // instruction line rather than the middle of the row. The 99dp corner radius is
                // larger than half the chip's height, so the ends are fully round.
                if (b.then != null) {
                    Text(
                        b.then,
                        color = Color(0xFFCFCFCF),
                        fontSize = 13.6.sp,
                        modifier = Modifier
                            .align(Alignment.Bottom)
                            .background(Color(0x1AFFFFFF), RoundedCornerShape(99.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }

        // Map fills the remaining height inside a rounded, clipped card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface2)
                .border(1.dp, colors.line, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The card's weight(1f) in the column means the map takes all height below the top
            // bar, and more of it when banner is null. clip on the card clips the map's drawing to
            // the 16dp corners. map runs in BoxScope, so the caller can use align or
            // matchParentSize.
            map()
        }
    }
}

/**
 * Top bar pill button — bordered, clickable row holding [content].
 */
@Composable
private fun Bar(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Bar is shared by the three top-bar buttons so they share border, height and spacing.
    val colors = Xgo.colors
    // heightIn(min = 48dp) keeps each pill at least 48dp tall even when its content is smaller.
    // Padding comes after clickable, so the 12dp side padding is also part of the tappable area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .heightIn(min = 48.dp)
            .border(2.dp, colors.lineStrong, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
    ) {
        // The slot runs inside the Row, so an icon and a label passed together are laid out side
        // by side, 8dp apart and vertically centered.
        content()
    }
}
