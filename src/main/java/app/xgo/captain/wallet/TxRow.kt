/*
 * Holds one wallet transaction; peerName and note are null when the server sent nothing usable.
 */
package app.xgo.captain.wallet

data class TxRow(
    val amount: Long,
    val reason: String,
    val balanceAfter: Long,
    val createdAt: String,
    val peerName: String?,
    val note: String? = null,
)
