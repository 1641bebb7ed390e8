/*
 * Draws a slide-to-accept track: a centred label in a rounded bar and a knob whose left offset is
 * the float state `p` times the free travel span. A transparent overlay of the same size hands
 * drags to `slideToAcceptGestures`, passing the lock flag, span, `minMs`, a forwarder to the
 * latest `onAccept` and the same state `p` that the knob offset reads. While `locked` the whole
 * control is drawn at 55% alpha.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import kotlin.math.roundToInt

/**
 * A track with a knob dragged from left to right; see [slideToAcceptDrag] for when it accepts.
 * A new [resetKey] puts the knob back at the start (e.g. after a failed accept).
 */
@Composable
fun SlideToAccept(
    label: String,
    locked: Boolean,
    minMs: Long,
    resetKey: Int,
    onAccept: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Xgo.colors
    // Knob position as a fraction of the span; keying `remember` on `resetKey` creates a fresh
    // state at 0 whenever the key changes.
    val p = remember(resetKey) { mutableFloatStateOf(0f) }
    // The gesture block below is only restarted when its keys change, so it reads the newest
    // `onAccept` through this updated state rather than capturing the first lambda.
    val accept by rememberUpdatedState(onAccept)
    val knob = 48.dp
    BoxWithConstraints(
        modifier.fillMaxWidth().height(56.dp).alpha(if (locked) 0.55f else 1f)
            .background(c.surface2, RoundedCornerShape(16.dp))
            .border(2.dp, c.brand, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Knob width plus the 4dp padding on each side, in pixels. At density 2.5 this is 56dp ×
        // 2.5 = 140px, so a 1000px-wide track leaves a span of 860px.
        val knobPx = with(LocalDensity.current) { (knob + 8.dp).toPx() }
        // Clamping to at least 1px keeps the span positive even when the track is narrower than
        // the knob.
        val spanPx = (constraints.maxWidth - knobPx).coerceAtLeast(1f)
        Text(label, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Absolute alignment and offset pin the knob to the physical left edge and move it
        // rightwards even under the theme's right-to-left layout. For example, p = 0.5 with an
        // 860px span gives an offset of 430px.
        Box(
            Modifier.align(AbsoluteAlignment.CenterLeft).padding(4.dp)
                .absoluteOffset { IntOffset((p.floatValue * spanPx).roundToInt(), 0) }
                .size(knob).background(c.brand, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("»", color = c.onBrand, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        // The overlay covers the whole track, so a drag starting anywhere on it is caught. The
        // `pointerInput` keys restart gesture handling when the lock, span, `minMs` or the state
        // object from a reset change.
        Box(
            Modifier.matchParentSize().pointerInput(locked, spanPx, minMs, p) {
                slideToAcceptGestures(locked, spanPx, minMs, { accept(it) }, p)
            },
        )
    }
}
