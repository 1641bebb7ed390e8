package app.xgo.captain.core

/**
 * Client-side Offer model.
 * Optional fields (car type, destination, fare) default to null when not provided.
 */
data class Offer(
    val id: Long,
    val status: String,
    val fromText: String?,
    val toText: String?,
    val price: Long?,
    val distanceKm: Double?,
    val notes: String?,
    val createdAt: String,
    val pickupLat: Double?,
    val pickupLng: Double?,
    val driverGroupId: Long?,
    val offerExpiresAt: String?,
    val carType: String? = null,
    val destLat: Double? = null,
    val destLng: Double? = null,
    val fare: FareSplit? = null
)
