/*
 * Runs the SOS send, then clears the busy flag; success marks the SOS sent and sets the call value
 * when one is returned, and the message shows either way.
 */
package app.xgo.captain.ride

import androidx.compose.runtime.MutableState

/** SOS send + UI apply. */
internal suspend fun sosBodySend(
    send: suspend () -> Pair<Boolean, Pair<String?, String>>,
    sosBusyState: MutableState<Boolean>,
    sosSentState: MutableState<Boolean>,
    sosCallState: MutableState<String>,
    sosMsgState: MutableState<String>,
) {
    val (ok, result) = send()
    sosBusyState.value = false
    if (ok) {
        sosSentState.value = true
        result.first?.let { sosCallState.value = it }
    }
    sosMsgState.value = result.second
}
