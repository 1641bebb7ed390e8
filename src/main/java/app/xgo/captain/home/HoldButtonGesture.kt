package app.xgo.captain.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Wartet auf einen Druck; ist der Knopf nicht gesperrt, quittiert ein
 * Loslassen mit einem kurzen Buzz und nimmt mit mindestens 1 ms an.
 */
internal suspend fun AwaitPointerEventScope.holdButtonGesture(
    locked: Boolean,
    buzz: (Long) -> Unit,
    onAccept: (Long) -> Unit,
    minMs: Long,
) {
    awaitFirstDown()
    if (locked) return
    // Returns null when the gesture is cancelled instead of released, so nothing is buzzed or
    // accepted.
    val up = waitForUpOrCancellation() ?: return
    up.consume()
    buzz(15)
    // Zero or negative minMs is raised to 1, so 0 becomes 1.
    onAccept(minMs.coerceAtLeast(1L))
}
