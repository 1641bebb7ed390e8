package app.xgo.captain.account

import androidx.compose.ui.graphics.Color

/**
 * Soft palette colours used by the account views.
 */
data class Soft(
    val bg: Color,
    val ink: Color,
    val ink2: Color,
    val card: Color,
    val line: Color,
    val chip: Color,
    val accent: Color,
    val typeLine: Color,
    val typeChipBg: Color,
    val typeChipInk: Color,
    val avatarBg: Color,
)
