/*
 * Builds two map overlay widgets, a round toggle button and a pill-shaped chip, from a palette
 * taken from the current theme. Each widget calls ctlColors on every composition, which copies
 * Xgo.colors into a Ctl, so both widgets share one mapping of theme roles. The toggle swaps its
 * fill and icon colour on the on flag. The chip reacts to taps only when given a callback, and it
 * shows an optional icon and subtext.
 */
package app.xgo.captain.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.xgo.captain.frame.XIcon
import app.xgo.captain.frame.XIconWord
import app.xgo.captain.theme.Dimen
import app.xgo.captain.theme.FontSize
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/** Resolved colors for the control widgets. */
private class Ctl(
    val bg: Color,
    val ink: Color,
    val ink2: Color,
    val line: Color,
    val onBg: Color,
    val onInk: Color,
    val icon: Color,
)

/** The control palette of the current theme. */
@Composable
private fun ctlColors(): Ctl {
    val c = Xgo.colors
    /**
     * Brand colours serve as the active fill (onBg) and its ink (onInk). The icon colour reuses
     * the secondary ink.
     */
    return Ctl(
        bg = c.surface, ink = c.ink, ink2 = c.ink2, line = c.line,
        onBg = c.brand, onInk = c.onBrand, icon = c.ink2,
    )
}

/** A round map control: filled with the brand colour while [on]. */
@Composable
internal fun MapControl(icon: Int, word: String, on: Boolean, onClick: () -> Unit) {
    val k = ctlColors()
    // Shadow comes first so it sits under the circular fill and border. For example, with on =
    // true the fill is the brand colour and the icon is drawn in onBrand.
    Box(
        Modifier
            .size(46.dp)
            .shadow(4.dp, CircleShape)
            .background(if (on) k.onBg else k.bg, CircleShape)
            .border(BorderStroke(1.dp, k.line), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        XIconWord(icon, word, if (on) k.onInk else k.icon)
    }
}

/** A pill on the map: an icon and a short text, tappable when [onClick] is given. */
@Composable
internal fun MapChip(icon: Int?, text: String, sub: String? = null, onClick: (() -> Unit)? = null) {
    val k = ctlColors()
    Row(
        Modifier
            .shadow(4.dp, RoundedCornerShape(Dimen.rLg))
            .background(k.bg, RoundedCornerShape(Dimen.rLg))
            .border(BorderStroke(1.dp, k.line), RoundedCornerShape(Dimen.rLg))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = Dimen.s3, vertical = Dimen.s2),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon or sub is left out entirely, so spacedBy adds no gap for it.
        if (icon != null) XIcon(icon, k.icon, 18.dp)
        Text(text, color = k.ink, fontSize = FontSize.sm, fontWeight = FontWeight.Bold)
        if (sub != null) Text(sub, color = k.ink2, fontSize = FontSize.xs)
    }
}
