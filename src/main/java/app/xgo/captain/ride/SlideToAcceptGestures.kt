/*
 * Restarts the slide-to-accept drag for each new gesture, so every press gets its own drag sharing
 * the same progress state and accept callback.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** [awaitEachGesture] loop for [SlideToAccept]. */
internal suspend fun PointerInputScope.slideToAcceptGestures(
    locked: Boolean,
    spanPx: Float,
    minMs: Long,
    onAccept: (Long) -> Unit,
    p: MutableFloatState,
) {
    awaitEachGesture {
        slideToAcceptDrag(locked, spanPx, minMs, onAccept, p)
    }
}
