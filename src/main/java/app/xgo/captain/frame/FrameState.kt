package app.xgo.captain.frame

/**
 * Immutable state of the app frame: current route, shift and GPS status, feed health,
 * counters and driver details.
 */
data class FrameState(
    val route: Route = Route.OFFERS,
    val shift: ShiftPhase = ShiftPhase.OFF,
    val gps: GpsHealth = GpsHealth.OK,
    val shiftAcc: Double? = null,
    val posAcc: Double? = null,
    val shiftError: String? = null,
    val shiftDenied: Boolean = false,
    val online: Boolean = true,
    val offers: Int = 0,
    val activeRideId: Long? = null,
    val feedStale: Boolean = false,
    val lastFeedOkAt: Long? = null,
    val updateReady: Boolean = false,
    val banUntil: String? = null,
    val banReason: String? = null,
    val todayRides: Int = 0,
    val todayGross: Long = 0L,
    val balance: Long? = null,
    val unread: Int = 0,
    val inboxUnread: Int = 0,
    val driver: DriverInfo? = null,
    val ios: Boolean = false,
)
