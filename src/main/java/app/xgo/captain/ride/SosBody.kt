/*
 * Body of the SOS sheet, holding its own remembered state: a busy flag, a sent flag, the number to
 * call (seeded from `sosCall`) and a result message. Tapping the alert button sets busy and
 * launches `sosBodySend`, which is handed `send` and all four states. Recomposition then shows the
 * message, relabels and disables the alert button, and promotes the call button. The call button
 * is always enabled and passes the current number to `onCall`.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBody
import app.xgo.captain.ui.XBtn
import kotlinx.coroutines.launch

/** The SOS sheet's body: sends the alert to the office, then offers the emergency call. */
@Composable
fun SosBody(sosCall: String, send: suspend () -> Pair<Boolean, Pair<String?, String>>, onCall: (String) -> Unit) {
    val c = Xgo.colors
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Kept as state rather than using `sosCall` directly so that `sosBodySend`, which receives it,
    // can update it. The remembered value ignores later changes to `sosCall`.
    val call = remember { mutableStateOf(sosCall) }
    val msg = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SheetBody("منبعت للإدارة تنبيه طوارئ مع موقعك، وبعدها فيك تتصل بالطوارئ.")
        if (msg.value.isNotEmpty()) {
            // The message is coloured as success once `sent` is true and as an error otherwise.
            Text(msg.value, color = if (sent.value) c.ok else c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        // The busy label takes priority over the sent label. The button is disabled in both
        // states, so at most one alert is in flight and none is sent after success.
        XBtn(
            when {
                busy.value -> "عم نبعت…"
                sent.value -> "وصل التنبيه ✓"
                else -> "ابعت تنبيه للإدارة"
            },
            BtnStyle.DANGER, Modifier.fillMaxWidth(), enabled = !busy.value && !sent.value,
        ) {
            // Busy is set synchronously in the click handler, before the coroutine starts, so the
            // disabled state applies from the very next recomposition.
            busy.value = true
            scope.launch { sosBodySend(send, busy, sent, call, msg) }
        }
        // The number is wrapped in Unicode left-to-right isolate marks so its digits keep their
        // order inside the right-to-left label. The button turns primary once the alert has been
        // sent.
        XBtn("اتصل بالطوارئ \u2066${call.value}\u2069", if (sent.value) BtnStyle.PRIMARY else BtnStyle.SECONDARY, Modifier.fillMaxWidth()) {
            onCall(call.value)
        }
    }
}
