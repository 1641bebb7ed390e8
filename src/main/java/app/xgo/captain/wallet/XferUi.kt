/*
 * Holds six immutable fields with empty defaults; copy() makes updated instances, and equality
 * compares all six fields.
 */
package app.xgo.captain.wallet

data class XferUi(
    val phone: String = "",
    val amount: String = "",
    val error: String? = null,
    val busy: Boolean = false,
    val recipient: String? = null,
    val amountView: String? = null,
)
