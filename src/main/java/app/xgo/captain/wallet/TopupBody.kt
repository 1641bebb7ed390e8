/*
 * Renders the wallet top-up sheet body purely from a `TopupUi` snapshot plus three callbacks for
 * copying the code, requesting a QR code and picking a PDF receipt; it keeps no state of its own.
 * A `when` picks exactly one of four views in order: loading, load error, unavailable, or the
 * payment details with their buttons and an optional progress bar. Busy flags in `ui` relabel and
 * disable their own buttons. `ui.error` is drawn under whichever view was chosen.
 */
package app.xgo.captain.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.XBtn

/**
 * The top-up sheet: the ShamCash account and code to pay to (copyable), a ShamQR sent over
 * WhatsApp, and the upload of the PDF receipt with its progress.
 */
@Composable
fun TopupBody(ui: TopupUi, copy: () -> Unit, shamQr: () -> Unit, pdf: () -> Unit) {
    val c = Xgo.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Branch order decides precedence: with `loading` true and `loadError` set, only the
        // loading text appears.
        when {
            ui.loading -> Text("عم نجيب بيانات الشحن…", color = c.ink2, fontSize = 14.sp)
            ui.loadError != null -> Text(
                "⚠️ ${ui.loadError}",
                Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(12.dp)).padding(12.dp),
                color = c.danger, fontWeight = FontWeight.Bold,
            )
            // A missing code counts as unavailable, so the details branch only runs with a code to
            // show.
            ui.notReady || ui.code == null -> Text(
                "الشحن عبر شام كاش مو متاح هلق — جرّب بعدين.",
                Modifier.fillMaxWidth(), color = c.ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            else -> {
                Text("حوّل المبلغ من شام كاش على هالحساب:", color = c.ink2, fontSize = 14.sp)
                Column(
                    Modifier.fillMaxWidth()
                        .background(c.block, RoundedCornerShape(16.dp))
                        .border(BorderStroke(1.dp, c.blockBrand), RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The account name line is simply omitted when the name is null.
                    ui.name?.let { Text(it, color = c.onBlock, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                    // Left-to-right isolate marks keep the code's characters in order inside the
                    // right-to-left column.
                    Text("\u2066${ui.code}\u2069", color = c.blockBrand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                }
                // The label reflects `ui.copied`; the actual copying is left to the `copy`
                // callback.
                XBtn(if (ui.copied) "✅ انتسخ الرمز" else "انسخ رمز شام كاش", BtnStyle.SECONDARY, Modifier.fillMaxWidth(), onClick = copy)
                // The bonus line appears only for a positive percentage; zero or negative hides
                // it.
                if (ui.bonusPct > 0) {
                    Text("🎁 هدية ${ui.bonusPct}% على كل شحنة", Modifier.fillMaxWidth(),
                        color = c.ok, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                // Disabled while the request is busy, so repeated taps cannot start parallel
                // requests.
                XBtn(if (ui.waBusy) "عم نبعت…" else "📲 ابعتلي باركود ShamQR عالواتساب", BtnStyle.SECONDARY,
                    Modifier.fillMaxWidth(), enabled = !ui.waBusy, onClick = shamQr)
                Text("بعد ما تحوّل، صدّر الوصل من شام كاش كـPDF (لحد 1MB) وارفعه هون.", color = c.ink2, fontSize = 14.sp)
                // Likewise disabled during an upload, so only one receipt upload can be started
                // from here at a time.
                XBtn(if (ui.pdfBusy) "عم نرفع الوصل…" else "📄 ارفع وصل PDF", BtnStyle.PRIMARY,
                    Modifier.fillMaxWidth(), enabled = !ui.pdfBusy, onClick = pdf)
                // A null `progress` hides both the bar and the percentage.
                ui.progress?.let { p ->
                    // Upload progress, 0..1.
                    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(c.line)) {
                        // Clamping keeps the filled part inside the track. For example, 1.3 draws
                        // a full bar and -0.2 draws an empty one.
                        Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(8.dp).clip(RoundedCornerShape(4.dp)).background(c.brand))
                    }
                    // The percentage truncates rather than rounds, so 0.999 shows 99% and 100%
                    // appears only at 1.0.
                    Text("\u2066${(p.coerceIn(0f, 1f) * 100).toInt()}%\u2069", Modifier.fillMaxWidth(),
                        color = c.ink2, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        }
        // Shown regardless of which branch above ran, including while loading.
        ui.error?.let {
            Text(it, Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(12.dp)).padding(12.dp),
                color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
