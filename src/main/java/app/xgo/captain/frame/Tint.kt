/*
 * Holds a foreground and a background colour as one file-private value.
 */
package app.xgo.captain.frame

import androidx.compose.ui.graphics.Color

private data class Tint(val fg: Color, val bg: Color)
