package app.xgo.captain.login

// ─── Callbacks da tela de login ────────────────────────────────────────────────

data class LoginActions(
    val onPhone: (String) -> Unit = {},
    val onSend: () -> Unit = {},
    val onWaGo: () -> Unit = {},
    val onWaApp: () -> Unit = {},
    val onWaBiz: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onFallbackInput: (String) -> Unit = {},
    val onFallbackGo: () -> Unit = {},
    val onToggleManual: () -> Unit = {},
    val onCopy: () -> Unit = {},
    val onSendMe: () -> Unit = {},
    val onChange: () -> Unit = {},
    val onOtp: (String) -> Unit = {},
    val onVerify: () -> Unit = {},
    val onResend: () -> Unit = {},
)
