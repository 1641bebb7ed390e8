/*
 * Immutable snapshot of what the wallet screen renders: the wallet, paired stats, weekly
 * transaction groups with their label function, loading and error flags, and feature toggles with
 * defaults.
 */
package app.xgo.captain.wallet

import app.xgo.captain.core.Wallet

data class WalletView(
    val wallet: Wallet?,
    val stats: Pair<StatsPart, StatsPart>?,
    val weeks: List<TxWeek>,
    val weekLabel: (TxWeek) -> String,
    val chartOn: Boolean,
    val hasMore: Boolean,
    val loadingTx: Boolean,
    val txErr: String?,
    val transfersOn: Boolean,
    val xfer: XferUi,
    val bonusPct: Int = 0,
    val topupOn: Boolean = true,
    val shopOn: Boolean = false,
    val shopItems: List<ShopTopup> = emptyList(),
    val contests: List<Contest>? = null
)
