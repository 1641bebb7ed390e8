/*
 * Fixed opaque ARGB colors for status dots; danger and menuDot hold the same value.
 */
package app.xgo.captain.theme

import androidx.compose.ui.graphics.Color

/** 状态点语义色。 */
object DotTone {
    val ok = Color(0xFF4CB782)
    val warn = Color(0xFFE0A93B)
    val danger = Color(0xFFE07A62)
    val menuDot = Color(0xFFE07A62)
}
