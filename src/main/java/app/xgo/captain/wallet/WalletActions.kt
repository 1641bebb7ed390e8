package app.xgo.captain.wallet

/** Wallet action callbacks; each defaults to a no-op. */
class WalletActions(
    val onTopup: () -> Unit = {},
    val onPackages: () -> Unit = {},
    val onReadAll: () -> Unit = {},
    val onRead: (Long) -> Unit = {},
    val onChart: () -> Unit = {},
    val onMore: () -> Unit = {},
    val onPhone: (String) -> Unit = {},
    val onAmount: (String) -> Unit = {},
    val onPreview: () -> Unit = {},
    val onSend: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onShopScan: () -> Unit = {},
    val onContests: () -> Unit = {},
)
