/*
 * Fixed dp constants forming a size scale; the s-series climbs from 4dp to 48dp in uneven steps.
 */
package app.xgo.captain.theme

import androidx.compose.ui.unit.dp

/** 尺寸。 */
object Dimen {
    val s1 = 4.dp; val s2 = 8.dp; val s3 = 12.dp; val s4 = 16.dp
    val s5 = 20.dp; val s6 = 24.dp; val s7 = 32.dp; val s8 = 48.dp
    val rSm = 8.dp; val rMd = 12.dp; val rLg = 16.dp
    val tapCap = 48.dp; val tapCapPrimary = 56.dp
    val tbH = 58.dp
}
