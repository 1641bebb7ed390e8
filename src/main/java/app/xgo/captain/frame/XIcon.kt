package app.xgo.captain.frame

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.theme.Text

/** A drawable icon tinted with [tint], [size] square. */
@Composable
fun XIcon(@DrawableRes drawable: Int, tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) =
    Icon(painterResource(drawable), contentDescription = null, modifier = modifier.size(size), tint = tint)

/** A tier's "#RRGGBB" colour; the brand gold when it doesn't parse. */
fun tierColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFFD4AF37))

/** An icon with its word under it, so a button whose only art is an icon still says what it does. */
@Composable
fun XIconWord(@DrawableRes drawable: Int, word: String, tint: Color, size: Dp = 18.dp) =
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        XIcon(drawable, tint, size)
        Text(word, color = tint, fontSize = 10.sp, lineHeight = 11.sp, maxLines = 1)
    }
