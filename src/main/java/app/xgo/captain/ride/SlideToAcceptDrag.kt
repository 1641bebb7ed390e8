/*
 * Runs one slide-to-accept touch: waits for a press, follows only that pointer until release or
 * loss, and writes drag progress into the shared state p, ending at 1 on acceptance or 0
 * otherwise.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * One slide-to-accept touch: dragging moves the progress; a release at ≥0.92 progress
 * after at least [minMs] accepts, anything else (or a lost pointer) resets to 0.
 */
internal suspend fun AwaitPointerEventScope.slideToAcceptDrag(
    locked: Boolean,
    spanPx: Float,
    minMs: Long,
    onAccept: (Long) -> Unit,
    p: MutableFloatState,
) {
    val down = awaitFirstDown()
    // A locked slider leaves progress as it was and ends the gesture.
    if (locked) return
    val start = System.currentTimeMillis()
    var pressed = true
    var lost = false
    while (pressed) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull { it.id == down.id }
        // The tracked pointer is missing from this event, so the touch counts as lost and cannot
        // accept.
        if (change == null) {
            lost = true
            pressed = false
        } else if (!change.pressed) {
            pressed = false
        } else {
            // A 30 px move with spanPx 300 adds 0.1.
            p.floatValue = (p.floatValue + change.positionChange().x / spanPx).coerceIn(0f, 1f)
            change.consume()
        }
    }
    val held = System.currentTimeMillis() - start
    if (!lost && p.floatValue >= 0.92f && held >= minMs) {
        p.floatValue = 1f
        onAccept(held)
    } else {
        p.floatValue = 0f
    }
}
