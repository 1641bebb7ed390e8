package app.xgo.captain.frame

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A drawable icon tinted with [tint], [size] square. */
@Composable
fun XIcon(@DrawableRes drawable: Int, tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) =
    Icon(painterResource(drawable), contentDescription = null, modifier = modifier.size(size), tint = tint)

/** A tier's "#RRGGBB" colour; the brand gold when it doesn't parse. */
fun tierColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFFD4AF37))
