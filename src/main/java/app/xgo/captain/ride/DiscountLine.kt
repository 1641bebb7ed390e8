/*
 * Builds a two-line fare discount message from a FareSplit and draws it as a bold, full-width text
 * strip on a rounded background, using text and background colors chosen by the caller.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.core.FareSplit
import app.xgo.captain.format.Fmt
import app.xgo.captain.theme.Text

/**
 * A null label falls back to a fixed phrase, and the Unicode isolate marks around the label stop
 * its direction from reordering the text around it.
 */
fun discountText(f: FareSplit): String = "🎟️ \u2067${f.label ?: "خصم للزبون"}\u2069\nخصم ${Fmt.num(f.discount)} · الزبون بيدفع ${Fmt.num(f.pays)}"

@Composable
fun DiscountLine(split: FareSplit, textColor: Color, bgColor: Color, modifier: Modifier = Modifier) {
    Text(
        discountText(split), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textColor,
        modifier = modifier.fillMaxWidth().background(bgColor, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp)
    )
}
