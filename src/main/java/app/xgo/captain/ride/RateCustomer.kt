/*
 * Draws a customer rating card from a CustomerRating value and holds no state of its own. It reads
 * stars and note from r and reports every change back through r.onStars and r.onNote, so the
 * caller must pass in updated values before the UI changes. The note field appears only while
 * stars is above zero.
 */
package app.xgo.captain.ride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.frame.XIcon
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/**
 * Upper bound on note length; onValueChange trims longer input, including a long paste, to this
 * many characters before passing it on.
 */
const val RATE_NOTE_MAX = 200
/**
 * Index 0 is a blank placeholder so a star count maps straight to its word; stars must stay within
 * 0..5 or the lookup goes out of bounds.
 */
private val STAR_WORD = listOf("", "سيّئ", "مو منيح", "عادي", "منيح", "ممتاز")

@Composable
fun RateCustomerBox(r: CustomerRating) {
    val c = Xgo.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            .background(c.surface2, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("قيّم الزبون", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        // Zero stars shows the prompt in secondary ink; otherwise the word at index stars is shown
        // in brand ink, so stars = 4 shows the fourth word.
        Text(
            text = if (r.stars == 0) "كيف كان الزبون معك؟" else STAR_WORD[r.stars],
            color = if (r.stars == 0) c.ink2 else c.brandInk,
            fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        // النجوم 1-5، مساحة لمس 46dp؛ الضغط على النجمة المختارة يلغي التقييم
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (i in 1..5) {
                // Each pass of the loop calls remember at the same position on every composition,
                // so each of the five stars keeps its own interaction source; passing null as the
                // indication means no ripple is drawn on tap.
                val starInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier.size(46.dp)
                        .clickable(starInteraction, null) {
                            // With stars = 3, tapping star 3 sends 0 and tapping star 2 sends 2.
                            r.onStars(if (r.stars == i) 0 else i)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Every star up to and including r.stars is filled in brand color, so stars =
                    // 2 fills stars 1 and 2 and outlines stars 3 to 5.
                    XIcon(
                        if (i <= r.stars) R.drawable.ic_star_fill else R.drawable.ic_star,
                        if (i <= r.stars) c.brand else c.lineStrong,
                        38.dp
                    )
                }
            }
        }
        // Going back to zero stars removes the field from the screen, but r.note is not cleared
        // here, so earlier text reappears when a star is picked again.
        if (r.stars > 0) {
            BasicTextField(
                value = r.note,
                onValueChange = { r.onNote(it.take(RATE_NOTE_MAX)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .background(c.surface, RoundedCornerShape(12.dp))
                    .border(BorderStroke(2.dp, c.brand), RoundedCornerShape(12.dp)),
                textStyle = TextStyle(color = c.ink, fontSize = 15.sp, textAlign = TextAlign.Start),
                cursorBrush = SolidColor(c.ink),
                maxLines = 3,
                decorationBox = { inner ->
                    Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the inner text field in the same padded
                        // box and disappears once the first character is typed.
                        if (r.note.isEmpty())
                            Text("ملاحظة عن الزبون (اختياري)", color = c.ink2, fontSize = 15.sp)
                        inner()
                    }
                }
            )
        }
    }
}
