package app.xgo.captain.home

import app.xgo.captain.frame.BannerDef

/** Callback bundle for the home screen. */
class HomeActions(
    val onHeat: () -> Unit = {},
    val onLocate: () -> Unit = {},
    val onShift: () -> Unit = {},
    val onFix: (String) -> Unit = {},
    val onActive: () -> Unit = {},
    val onWallet: () -> Unit = {},
    val onBanner: (BannerDef) -> Unit = {},
    val onMenu: () -> Unit = {},
    val onInbox: () -> Unit = {},
    val onFilter: () -> Unit = {},
    val onRadar: () -> Unit = {},
    val onTheme: () -> Unit = {},
    val onFollow: () -> Unit = {},
    val onCalendar: () -> Unit = {},
)
