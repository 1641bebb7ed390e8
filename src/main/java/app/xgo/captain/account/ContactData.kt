package app.xgo.captain.account

/** Контактные данные. */
data class ContactData(
    val phone: String?,
    val whatsapp: String?,
    val agencyName: String?,
    val agencyPhone: String?,
    val email: String?,
    val about: String? = null,
)
