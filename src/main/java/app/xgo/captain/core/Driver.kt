/*
 * Immutable driver record; tier defaults to null and profile to a default Profile, so callers may
 * omit both.
 */
package app.xgo.captain.core

data class Driver(
    val id: Long,
    val name: String,
    val phone: String,
    val car: String,
    val carColor: String?,
    val plate: String,
    val status: String,
    val commissionPct: Double,
    val driverGroupId: Long?,
    val tier: Tier? = null,
    val profile: Profile = Profile(),
)
