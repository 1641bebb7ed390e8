package app.xgo.captain.core

/** نوع خدمة مرتبط بالكابتن. */
data class ServiceType(
    val id: Long,
    val name: String,
    val seats: Int?,
    val imageUrl: String?,
    val primary: Boolean,
)
