/*
 * Supplies the app's light or dark palette through a composition local and wraps material3 `Text`
 * so that text defaults to the palette's ink. `XgoTheme` picks the palette and also forces
 * right-to-left layout for everything inside it; `Xgo.colors` reads the palette back from any
 * composable below. Both `String` overloads of `Text` convert to `AnnotatedString` and forward to
 * the `AnnotatedString` overload, which is the one that calls material3.
 */
package app.xgo.captain.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit

/**
 * Composables outside any `XgoTheme` get the light palette as the default. Because the local is
 * static, changing the palette recomposes the whole provided subtree instead of tracking
 * individual reads.
 */
private val LocalXgoColors = staticCompositionLocalOf { XgoColors.Light }

/** The palette of the surrounding [XgoTheme]. */
object Xgo {
    /**
     * Being a read-only composable getter, this can appear in default parameter values such as
     * `Text`'s `color`, and it must be read in composition rather than inside draw lambdas.
     */
    val colors: XgoColors
        @Composable @ReadOnlyComposable get() = LocalXgoColors.current
}

/** Light or dark palette for the content, laid out right to left (Arabic UI). */
@Composable
fun XgoTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Forcing RTL here is why the slide control and the wallet's chart and fields explicitly
    // switch back to absolute or left-to-right layout.
    CompositionLocalProvider(
        LocalXgoColors provides if (darkTheme) XgoColors.Dark else XgoColors.Light,
        LocalLayoutDirection provides LayoutDirection.Rtl,
        content = content,
    )
}

/** Text in the theme's ink unless a colour is given. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Xgo.colors.ink,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default,
) = Text(AnnotatedString(text), modifier, color, fontSize, fontWeight, lineHeight, textAlign, maxLines, overflow, letterSpacing, style)

/** The short form without a modifier: Text(text, color, fontSize, fontWeight). */
@Composable
fun Text(
    text: String,
    color: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
) = Text(AnnotatedString(text), Modifier, color, fontSize, fontWeight, lineHeight, textAlign)

/**
 * Every `Text` call in the app ends here. The default colour is evaluated per call from the
 * current palette, so text follows a theme switch.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Xgo.colors.ink,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default,
) = androidx.compose.material3.Text(
    text, modifier, color, fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing, textAlign = textAlign,
    lineHeight = lineHeight, overflow = overflow, maxLines = maxLines, style = style,
)
