/*
 * Fixed sp text sizes, growing from xs at 12sp up to hero at 36sp.
 */
package app.xgo.captain.theme

import androidx.compose.ui.unit.sp

/** 字号（sp）。 */
object FontSize {
    val xs = 12.sp; val sm = 14.sp; val md = 15.sp; val lg = 17.sp
    val xl = 20.sp; val xxl = 24.sp; val price = 30.sp; val hero = 36.sp
}
