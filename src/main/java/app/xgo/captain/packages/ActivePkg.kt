/*
 * Holds a package's name, total and remaining trip counts, and optional expiry text.
 */
package app.xgo.captain.packages

data class ActivePkg(
    val name: String,
    val trips: Long,
    val tripsLeft: Long,
    val expiresAt: String?,
)
