package app.xgo.captain.safety

import androidx.compose.runtime.MutableState

/**
 * Sends the top-up request and puts the outcome into the form state.
 */

suspend fun submitTopup(
    safety: Safety?, raw: String, amount: Long,
    busy: MutableState<Boolean>, done: MutableState<Boolean>,
    msg: MutableState<String>, armed: MutableState<Boolean>,
) {
    // A null safety counts as a failure, so busy is cleared and the fallback message is shown.
    val result = safety?.topup(raw, amount)
    busy.value = false
    if (result != null && result.isSuccess) {
        done.value = true
        msg.value = result.getOrThrow()
    } else {
        // armed is reset only on failure.
        armed.value = false
        msg.value = result?.exceptionOrNull()?.message ?: "ما زبط الشحن — جرّب كمان مرة"
    }
}
