/*
 * Shows two kinds of screen chrome: a timed toast pill driven by a Toasts holder, and a
 * full-screen boot message with a retry button. ToastHost reads the current text and seq from
 * Toasts. Each new seq starts a timer that fades the pill and then calls hide with that seq.
 * BootScreen picks its heading and subline from the phase and the retry countdown, and sends
 * button taps straight to onRetry.
 */
package app.xgo.captain.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.core.BootPhase
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

import kotlinx.coroutines.delay

/** Toast pill near the top; fades out after 3 s and is then hidden. */
@Composable
fun ToastHost(toasts: Toasts, modifier: Modifier = Modifier) {
    val text = toasts.text
    // Two-phase dismissal: fade out first, then clear the text.
    var fading by remember { mutableStateOf(false) }
    // The effect is keyed on seq, so a new toast cancels the running timer and starts a fresh one;
    // the cancelled timer never reaches hide.
    LaunchedEffect(toasts.seq) {
        // Resets the fade so a toast that arrives while the previous one is fading out shows at
        // full opacity.
        fading = false
        // Captures the seq this timer was started for, so hide is told which toast to clear.
        val s = toasts.seq
        delay(3000)
        fading = true
        // Waits 300 ms so the fade to zero can play before the text is removed.
        delay(300)
        toasts.hide(s)
    }
    // The return comes after LaunchedEffect, so the effect is still set up in compositions where
    // the text is null.
    if (text == null) return                   // hide() cleared the text
    val alpha by animateFloatAsState(
        if (fading) 0f else 1f, tween(DUR_SLOW), label = "toast",
    )
    Box(modifier.fillMaxWidth().padding(top = 84.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, modifier = Modifier
            .alpha(alpha)
            .widthIn(max = 358.dp)
            .shadow(14.dp, RoundedCornerShape(99.dp), ambientColor = Color.Black, spotColor = Color.Black)
            .background(Xgo.colors.block, RoundedCornerShape(99.dp))
            .border(BorderStroke(1.dp, Xgo.colors.blockBrand), RoundedCornerShape(99.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
            color = Xgo.colors.onBlock, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Boot screen shown when the service is off or unreachable, with a retry button. */
@Composable
fun BootScreen(phase: BootPhase, retrySeconds: Int?, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Xgo.colors.bg).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val serviceOff = phase == BootPhase.SERVICE_OFF
            Text(if (serviceOff) "خدمة الكباتن موقوفة هلق — احكي مع الإدارة" else "ما في اتصال — عم نعيد المحاولة",
                color = Xgo.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 25.sp)
            // With SERVICE_OFF, the fixed line is shown whatever retrySeconds is. Otherwise,
            // retrySeconds = 5 shows the countdown line, and null or 0 gives an empty string.
            val sub = when {
                !serviceOff && retrySeconds != null && retrySeconds > 0 -> "رح نجرّب مرة تانية بعد $retrySeconds ثانية"
                serviceOff -> "الإدارة وقّفت التطبيق مؤقتاً. جرّب بعدين."
                else -> ""
            }
            // When there is no subline, an empty Spacer takes its place in the column.
            if (sub.isEmpty()) Spacer(Modifier) else Text(sub, color = Xgo.colors.ink2, fontSize = 17.sp, textAlign = TextAlign.Center)
            XBtn("جرّب هلق", BtnStyle.PRIMARY, onClick = onRetry)
        }
    }
}
