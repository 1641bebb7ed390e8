package app.xgo.captain.account

/** Действия вкладки «Аккаунт». */
class AccountActions(
    val onRides: () -> Unit = {},
    val onDocs: () -> Unit = {},
    val onTheme: (dark: Boolean) -> Unit = {},
    val onSound: () -> Unit = {},
    val onVibrate: () -> Unit = {},
    val onLogout: () -> Unit = {},
)
