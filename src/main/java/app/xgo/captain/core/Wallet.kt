/*
 * Balance, blocked flag and notification list are always set, and the other four fields may be
 * null.
 */
package app.xgo.captain.core

data class Wallet(
    val balance: Long,
    val deposited: Int?,
    val creditRides: Int?,
    val blocked: Boolean,
    val formatted: String?,
    val notifications: List<CaptainNotification>,
    val unread: Int?
)
