package app.xgo.captain.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Wartet auf einen Druck; ist der Knopf nicht gesperrt und wurde er mindestens
 * minMs (wenigstens 1 ms) gehalten, quittiert das Loslassen mit einem kurzen Buzz
 * und nimmt mit der gemessenen Haltedauer an.
 */
internal suspend fun AwaitPointerEventScope.holdButtonGesture(
    locked: Boolean,
    buzz: (Long) -> Unit,
    onAccept: (Long) -> Unit,
    minMs: Long,
) {
    val down = awaitFirstDown()
    if (locked) return
    // Returns null when the gesture is cancelled instead of released, so nothing is buzzed or
    // accepted.
    val up = waitForUpOrCancellation() ?: return
    // A press shorter than minMs does nothing. Zero or negative minMs is raised to 1, so 0 becomes 1.
    val heldMs = up.uptimeMillis - down.uptimeMillis
    if (heldMs < minMs.coerceAtLeast(1L)) return
    up.consume()
    buzz(15)
    onAccept(heldMs)
}
