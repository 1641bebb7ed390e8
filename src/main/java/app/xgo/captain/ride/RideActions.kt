package app.xgo.captain.ride

/**
 * Bundle of the ride's button callbacks; every callback defaults to a no-op.
 */
class RideActions(
    val onBack: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onPrimary: () -> Unit = {},
    val onCall: (String) -> Unit = {},
    val onNav: () -> Unit = {},
    val onDoneAny: () -> Unit = {},
    val onNoGps: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onAccept: (Long, Long) -> Unit = { _, _ -> },
    val onDecline: (Long) -> Unit = {},
    val onDoneBack: () -> Unit = {},
    val onSos: () -> Unit = {},
)
