/*
 * Immutable navigation entry; count, dot and tint default to zero, false and "blue".
 */
package app.xgo.captain.frame

data class NavItem(
    val key: String,
    val icon: Int,
    val label: String,
    val count: Int = 0,
    val dot: Boolean = false,
    val tint: String = "blue",
)
