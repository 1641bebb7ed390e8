/*
 * Holds one immutable snapshot of app state, covering boot, route, driver, config, shift, feed and
 * pending actions. Every field has a default, so State() gives a starting state whose config is
 * DEFAULT_CONFIG. As a data class, a changed state is made with copy, which keeps every field not
 * named.
 */
package app.xgo.captain.core

import app.xgo.captain.frame.Route

/**
 * Equality and copy cover all constructor fields. Nullable fields such as bootRetryIn, routeId,
 * acceptPending and declinePending default to null.
 */
data class State(
  val boot: BootPhase = BootPhase.BOOT, val bootRetryIn: Int? = null, val fromCache: Boolean = false,
  val route: Route = Route.OFFERS, val routeId: Long? = null, val driver: Driver? = null,
  val config: Config = DEFAULT_CONFIG, val features: Features? = null, val v2Server: Boolean = false,
  // Packages gate, off by default.
  val packagesOn: Boolean = false,
  // `today`/`wallet`/`ban` stay null until set.
  val skew: Long = 0, val today: Today? = null, val wallet: Wallet? = null, val ban: Ban? = null,
  val shift: ShiftState = ShiftState.Off(), val pos: Pos? = null, val online: Boolean = true,
  val feed: FeedState = FeedState(), val seen: Map<Long, Long> = emptyMap(),
  val hidden: Map<Long, Long> = emptyMap(), val unseenCount: Int = 0, val updateReady: Boolean = false,
  val mute: Boolean = false, val mapOpen: Boolean = true, val notice: Notice? = null,
  val acceptPending: Long? = null, val declinePending: Long? = null,
  // Emergency call number.
  val sosCall: String = "112",
  // Top-up bonus percentage (default 0).
  val topupBonusPct: Int = 0,
)
