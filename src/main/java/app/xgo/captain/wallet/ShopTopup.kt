package app.xgo.captain.wallet

// ---------- Driver shop-topups (my recharge requests). ----------
data class ShopTopup(val id: Long, val amount: Long, val status: String, val statusAr: String, val shopName: String, val shopArea: String)
