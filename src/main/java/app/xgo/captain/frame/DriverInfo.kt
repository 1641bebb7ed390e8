package app.xgo.captain.frame

/** Данные водителя. */
data class DriverInfo(
    val name: String,
    val phone: String?,
    val car: String?,
    val carColor: String?,
    val plate: String?,
    val tierName: String? = null,
    val tierColor: String? = null,
    val photoUrl: String? = null,
    val rating: String? = null,
)
