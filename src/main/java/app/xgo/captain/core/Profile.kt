package app.xgo.captain.core

/** بيانات إضافية لملف الكابتن — كل الحقول اختيارية. */
data class Profile(
    val photoUrl: String? = null,
    val carPhotoUrl: String? = null,
    val ratingAvg: Double? = null,
    val ratingCount: Int? = null,
    val ridesDone: Int? = null,
    val city: String? = null,
    val carYear: String? = null,
    val services: List<ServiceType> = emptyList(),
)
