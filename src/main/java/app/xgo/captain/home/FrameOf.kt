package app.xgo.captain.home

import app.xgo.captain.core.FeedPhase
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.frame.DriverInfo
import app.xgo.captain.frame.FrameState
import app.xgo.captain.frame.GpsHealth
import app.xgo.captain.frame.ShiftPhase

import java.util.Locale

/** Maps [State] to the presentation [FrameState]. */
fun frameOf(s: State, inboxUnread: Int = 0): FrameState = FrameState(
    route = s.route,
    shift = when (s.shift) {
        is ShiftState.Off -> ShiftPhase.OFF
        is ShiftState.Acquiring -> ShiftPhase.ACQUIRING
        is ShiftState.On -> ShiftPhase.ON
        is ShiftState.Stopping -> ShiftPhase.STOPPING
    },
    gps = (s.shift as? ShiftState.On)?.gps ?: GpsHealth.OK,
    shiftAcc = when (val sh = s.shift) {
        is ShiftState.Acquiring -> sh.acc?.toDouble()
        is ShiftState.On -> sh.acc?.toDouble()
        else -> null
    },
    posAcc = s.pos?.acc?.toDouble(),
    shiftError = (s.shift as? ShiftState.Off)?.error,
    shiftDenied = (s.shift as? ShiftState.Off)?.denied == true,
    online = s.online,
    offers = s.feed.offers.size,
    activeRideId = s.feed.active?.id,
    feedStale = s.feed.phase == FeedPhase.STALE,
    lastFeedOkAt = s.feed.lastOkAt,
    updateReady = s.updateReady,
    banUntil = s.ban?.until,
    banReason = s.ban?.reason,
    todayRides = s.today?.rides ?: 0,
    todayGross = s.today?.gross ?: 0L,
    balance = s.wallet?.balance,
    unread = s.wallet?.unread ?: 0,
    inboxUnread = inboxUnread,
    driver = s.driver?.let { d ->
        DriverInfo(
            name = d.name, phone = d.phone, car = d.car, carColor = d.carColor, plate = d.plate,
            tierName = d.tier?.name, tierColor = d.tier?.color,
            photoUrl = d.profile.photoUrl,
            rating = d.profile.ratingAvg?.takeIf { (d.profile.ratingCount ?: 1) > 0 }
                ?.let { String.format(Locale.US, "%.1f", it) },
        )
    },
)
