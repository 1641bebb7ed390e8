package app.xgo.captain.account

import androidx.compose.ui.graphics.Color

/** Foreground/background colour pair. */
internal data class Tone(val fg: Color, val bg: Color)
