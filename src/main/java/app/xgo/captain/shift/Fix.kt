package app.xgo.captain.shift

/** A location fix. Nullable fields are null when the provider didn't report them. */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accuracy: Double?,   // metres
    val speed: Double?,      // m/s
    val heading: Double?,    // degrees
)
