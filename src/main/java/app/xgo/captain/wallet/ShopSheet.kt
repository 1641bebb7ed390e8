package app.xgo.captain.wallet

// ---------- "Top up via a shop" sheet. ----------
data class ShopSheet(
    val loading: Boolean = true, val error: String? = null,
    val shopName: String = "", val shopArea: String = "",
    val amount: String = "", val busy: Boolean = false, val msg: String? = null, val sent: Boolean = false,
    val max: Long = 0, val doneAmount: Long = 0, val bonus: Long = 0, val balance: Long = 0,
)
