package app.xgo.captain.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.theme.Dimen
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

// The shared bottom-sheet host: one mounted host slides the current sheet
// (identified by id) up from the bottom over a scrim, and composes nothing
// while no sheet is open.

const val DUR_SLOW = 280

/** cubic-bezier(.2,.7,.2,1). */
val XgoEase = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)

/**
 * Mount once at the root. When [Sheets.current] is non-null this draws a
 * full-screen scrim + a bottom sheet that slides up; the host keys the
 * animation to the spec id so a re-open replays the entrance. When null, nothing
 * is composed.
 *
 * When [visible] is false the sheet starts fully shown instead of sliding in.
 */
@Composable
fun SheetHost(sheets: Sheets, visible: Boolean = true) {
    // A null current composes nothing, which also drops the remembered slide, so the next open
    // always builds a fresh Animatable.
    val spec = sheets.current ?: return
    val cs = Xgo.colors
    // 1f → 0f entrance, keyed so each new sheet animates in fresh.
    val slide = remember(spec.id) { Animatable(if (visible) 1f else 0f) }
    // With visible false the slide already sits at 0f, so this animateTo has nothing to do.
    // Otherwise the panel's translationY is its own height times slide, which puts it fully below
    // the bottom edge at 1f. The scrim's alpha moves in step, as 1 minus slide.
    LaunchedEffect(spec.id) {
        slide.animateTo(0f, tween(DUR_SLOW, easing = XgoEase))
    }
    // The scrim and the panel share this source and have no indication, so neither tap shows a
    // ripple.
    val scrimSrc = remember { MutableInteractionSource() }

    // Android back dismisses the sheet, but only while idle, so back can't
    // tear down an in-flight action.
    BackHandler(enabled = !spec.busy) { sheets.close(spec.dismissValue) }

    // The scrim is composed before the panel, so the panel lies on top and gets taps first. Its
    // empty clickable consumes them so they never reach the scrim and close the sheet. The height
    // cap works out to 720dp when 800dp is available.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet is at most 90% of the available height.
        val maxSheetH = maxHeight * 0.9f

        // Scrim — tapping it closes the sheet.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = 1f - slide.value }
                .background(cs.scrim)
                .clickable(interactionSource = scrimSrc, indication = null) {
                    // busy is read at tap time, so a tap that lands while an action runs is
                    // dropped rather than queued.
                    if (!spec.busy) sheets.close(spec.dismissValue)
                },
        )

        // The sheet panel: bottom-anchored, max-width 560, surface + top radius + shadow.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(max = maxSheetH)
                .graphicsLayer { translationY = size.height * slide.value }
                .shadow(16.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(cs.surface, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clickable(interactionSource = scrimSrc, indication = null) { /* swallow */ }
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Grabber: 44×5, centred, radius 3.
            Box(Modifier.fillMaxWidth().padding(bottom = 4.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(44.dp, 5.dp).background(cs.lineStrong, RoundedCornerShape(3.dp)))
            }
            Text(
                spec.title,
                color = cs.ink,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 26.25.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // An empty effect string is skipped just like null. Only the tone "danger" switches
            // the line to the danger colour.
            spec.effect?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it, color = if (spec.tone == "danger") cs.danger else cs.ink,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The caller's body slot renders between the effect line and the error line.
            spec.body?.invoke()
            // The inline error line.
            spec.error?.let { msg ->
                Text(
                    msg, color = cs.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(cs.dangerSoft, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }

            // The button row.
            if (spec.buttons.isNotEmpty()) {
                // The 4dp top padding adds to the outer 12dp spacing, giving a 16dp gap above the
                // first button.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    spec.buttons.forEach { btn ->
                        XBtn(
                            label = btn.label,
                            kind = btn.kind,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !spec.busy,
                            height = 56.dp, fontSize = 17.sp,
                        ) {
                            // Taps are ignored while the sheet is busy.
                            if (spec.busy) return@XBtn
                            // onAction returning true keeps the sheet open.
                            if (spec.onAction?.invoke(btn.value) != true) {
                                // This closes when there is no onAction or when onAction returns
                                // false. The result passed to close is the tapped button's value.
                                sheets.close(btn.value)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Shared sheet building blocks ────────────────────────

/**
 * A pill button: filled for PRIMARY and DANGER, a transparent fill with a 2dp
 * ring for SECONDARY. A disabled button is dimmed to 55% and ignores taps
 * ([enabled]=false kills the click).
 */
@Composable
fun XBtn(
    label: String,
    kind: BtnStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = Dimen.tapCap,
    fontSize: TextUnit = 16.sp,
    onClick: () -> Unit,
) {
    val cs = Xgo.colors
    val shape = RoundedCornerShape(14.dp)
    // The filled kinds still get a 2dp border, drawn transparent, so all three kinds take the same
    // shape and size.
    val (bg, ink, border) = when (kind) {
        BtnStyle.PRIMARY -> Triple(cs.capPriBg, cs.capPriInk, Color.Transparent)
        BtnStyle.DANGER -> Triple(cs.capDangerBg, cs.capDangerInk, Color.Transparent)
        // Transparent fill, 2dp line-strong ring, ink text.
        BtnStyle.SECONDARY -> Triple(Color.Transparent, cs.ink, cs.lineStrong)
    }
    // alpha comes first so the dim covers the fill, the ring and the label. heightIn only sets a
    // minimum, so a label that wraps makes the button taller. clickable sits before padding, so
    // the padded edges are tappable too.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.55f)
            .heightIn(min = height)
            .background(bg, shape)
            .border(BorderStroke(2.dp, border), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // lineHeight scales with fontSize. At 17sp it comes to 20.4sp.
        Text(
            label, color = ink, fontSize = fontSize, fontWeight = FontWeight.Bold,
            lineHeight = fontSize * 1.2f, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Numbered how-to list: a bold 16sp ink title over the numbered steps with
 * 4dp gaps. Each number sits right-aligned in a fixed column while the step
 * text wraps beside it.
 */
@Composable
fun HowTo(title: String, steps: List<String>) {
    val cs = Xgo.colors
    // There is no gap between title and list. The title's 8dp vertical padding is the only
    // spacing.
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            title,
            color = cs.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            steps.forEachIndexed { index, step ->
                Row(verticalAlignment = Alignment.Top) {
                    // The fixed 18.2dp column, less 2dp end padding, leaves 16.2dp for the
                    // right-aligned number. This keeps the step texts aligned on one edge.
                    Text(
                        "${index + 1}.",
                        color = cs.ink,
                        fontSize = 14.sp,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .width(18.2.dp)
                            .padding(end = 2.dp),
                    )
                    // weight(1f) takes the rest of the row, so a long step wraps within its own
                    // column instead of under the number.
                    Text(
                        step,
                        color = cs.ink,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** A centred ink-2 sheet-body paragraph. */
@Composable
fun SheetBody(text: String) {
    Text(
        text,
        color = Xgo.colors.ink2,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
