package app.xgo.captain.login

/**
 * UI state of the login screen (phone step and OTP step).
 */
data class LoginUi(
    val step: LoginStep = LoginStep.PHONE,

    val message: String? = null,

    // ── Phone step ──
    val phoneInput: String = "",
    val phoneError: String? = null,
    val sending: Boolean = false,
    val phoneSend: String? = null,

    val phoneDisplay: String? = null,

    // ── WhatsApp ──
    val inbound: Inbound? = null,

    /** Empty = hidden. */
    val waStatus: String = "",
    val waTone: WaTone = WaTone.NONE,

    // ── Fallback ──
    val fallbackOpen: Boolean = false,
    val fallbackInput: String = "",
    val fallbackBusy: Boolean = false,

    // ── Send me a WhatsApp code ──
    val sendMeLabel: String = "ما عندك واتساب على هالجهاز؟ ابعتولي كود ع واتساب",
    val sendMeDisabled: Boolean = false,

    // ── Manual OTP entry ──
    val manualOpen: Boolean = false,
    val otpInput: String = "",
    val otpError: String? = null,
    val otpBusy: Boolean = false,

    /** Countdown timer text; empty = hidden. */
    val timerText: String = "",
    val resendVisible: Boolean = false,
)
