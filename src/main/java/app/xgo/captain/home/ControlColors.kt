package app.xgo.captain.home

import androidx.compose.ui.graphics.Color

/** Resolved colors for the control widgets. */
private class Ctl(
    val bg: Color,
    val ink: Color,
    val ink2: Color,
    val line: Color,
    val onBg: Color,
    val onInk: Color,
    val icon: Color,
)
