/*
 * Polls the captain feed and a status endpoint on coroutine timers, writes the results into the
 * shared Store and passes shift data to ShiftEngine. Only one feed request runs at a time: a
 * pollNow call made while one is in flight sets a flag, and the finally block then reschedules at
 * zero delay instead of the normal interval. Each finished poll arms the next one through
 * schedule, whose delay comes from everyMs and depends on visibility, keepFast and config. Nothing
 * polls until start sets running, and stop clears it so late results are dropped and no timer is
 * re-armed.
 */
package app.xgo.captain.core

import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.shift.ShiftEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The poller: polls the captain feed on its own timer and refreshes the status once a minute. */
class Feed(
    private val store: Store,
    internal val api: Api,
    private val scope: CoroutineScope,
    private val shift: ShiftEngine,
    private val visible: () -> Boolean,
    private val deviceOnline: () -> Boolean = { true },
    private val keepFast: () -> Boolean = { false },
    /** Called with the ids of fresh offers. */
    var onFresh: (List<Long>) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val PATH = "/captain/feed?v=2"
        const val HIDDEN_POLL_MS = 30_000L
        const val STATUS_MS = 60_000L
    }

    var running = false
        private set
    private var timer: Job? = null
    private var statusTimer: Job? = null
    private var inflight: Job? = null
    private var again = false

    /** شاشة مخفية لا تهدر موارد؛ آكد العروض يمنح المهلة سرعة مؤقتة بلا تعطيل التوفير. */
    private fun everyMs(): Long {
        // A hidden screen drops to the fixed 30 s interval unless keepFast asks to keep the
        // configured pace.
        if (!visible() && !keepFast()) return HIDDEN_POLL_MS
        val seconds = store.get().config.pollSeconds.takeIf { it > 0.0 }
        // A non-positive pollSeconds falls back to 5, and anything below 2 is raised to 2: 0 gives
        // 5000 ms, 0.5 gives 2000 ms, 7.5 gives 7500 ms.
        return (maxOf(2.0, seconds ?: 5.0) * 1000).toLong()
    }

    private fun schedule(ms: Long = everyMs()) {
        // Cancelling first keeps at most one pending timer, even when running is false.
        timer?.cancel()
        if (running) {
            timer = scope.launch {
                delay(ms)
                pollNow()
            }
        }
    }

    fun pollNow() {
        if (!running) return
        // Overlapping calls are coalesced into a single follow-up poll instead of a second
        // concurrent request.
        if (inflight?.isActive == true) {
            again = true
            return
        }
        // This poll replaces any pending timed poll, and its finally block arms the next one.
        timer?.cancel()
        inflight =
            scope.launch {
                // The shift change counter is read before the request and passed to syncShift
                // along with the response.
                val mark = shift.changes
                try {
                    val resp = withContext(Dispatchers.IO) { api.get(PATH, timeoutMs = 10_000, etag = true) }
                    // If stop ran during the request, the response is discarded without touching
                    // the store.
                    if (!running) return@launch
                    // A not-modified reply keeps the cached offers and only refreshes the phase,
                    // lastOkAt and online flag.
                    if (resp.notModified) {
                        store.set { s ->
                            s.copy(
                                online = true,
                                feed = s.feed.copy(
                                    phase = if (s.feed.offers.isNotEmpty()) FeedPhase.LIST else FeedPhase.EMPTY,
                                    lastOkAt = clock(), error = null,
                                ),
                            )
                        }
                    } else {
                        val parsed = Parse.feed(resp.data)
                        // The new state is computed from a snapshot read here and then replaces
                        // the whole store state.
                        val next = Rules.applyFeed(store.get(), parsed, clock())
                        store.set { next.state }
                        if (next.fresh.isNotEmpty()) onFresh(next.fresh)
                        shift.syncShift(parsed.shift, parsed.hasShift, mark)
                    }
                } catch (e: ApiError) {
                    // A 401 records no feed failure.
                    if (running && e.status != 401) {
                        // The failure counts as offline if the error says so or the device reports
                        // no network.
                        store.set { s -> Rules.feedFailed(s, e.text, clock(), e.offline || !deviceOnline()) }
                    }
                } catch (e: Exception) {
                    if (running) store.set { s -> Rules.feedFailed(s, "ما قدرنا نحدّث الطلبات", clock(), !deviceOnline()) }
                } finally {
                    // Cleared before rescheduling so the next pollNow is not treated as
                    // overlapping.
                    inflight = null
                    if (running) {
                        if (again) {
                            again = false
                            schedule(0)
                        } else {
                            schedule()
                        }
                    }
                }
            }
    }

    /**
     * Refreshes today/wallet/ban and the server shift state (only against a v2 server), then
     * repeats every [STATUS_MS] while running.
     */
    fun statusNow() {
        statusTimer?.cancel()
        if (!running) return
        statusTimer =
            scope.launch {
                // Against a non-v2 server no request is made, but the one-minute loop still
                // continues.
                if (store.get().v2Server) {
                    val mark = shift.changes
                    try {
                        val resp = withContext(Dispatchers.IO) { api.get("/captain/status") }
                        val parsed = Parse.status(resp.data)
                        store.set { s ->
                            s.copy(
                                today = parsed.today ?: s.today,
                                wallet = parsed.wallet ?: s.wallet,
                                ban = if (parsed.hasBan) parsed.ban else s.ban,
                            )
                        }
                        shift.syncShift(parsed.shift, parsed.hasShift, mark)
                    } catch (e: Exception) {
                        // status refresh is best-effort
                    }
                }
                delay(STATUS_MS)
                // Each round launches a fresh job that replaces statusTimer.
                if (running) statusNow()
            }
    }

    fun start() {
        if (running) return
        running = true
        // The phase becomes LOADING only if no poll has ever succeeded; otherwise the last phase
        // stays visible.
        store.set { s ->
            s.copy(feed = s.feed.copy(phase = if (s.feed.lastOkAt != null) s.feed.phase else FeedPhase.LOADING))
        }
        pollNow()
        statusTimer?.cancel()
        statusTimer =
            scope.launch {
                // The first status refresh comes a full minute after start, not immediately.
                delay(STATUS_MS)
                statusNow()
            }
    }

    fun stop() {
        running = false
        again = false
        timer?.cancel()
        statusTimer?.cancel()
        api.forget(PATH)
    }

    fun onVisibility(v: Boolean) {
        if (!running) return
        if (v) {
            pollNow()
            return
        }
        // Going hidden swaps the pending timer for one using the hidden interval.
        schedule(everyMs())
    }

    fun onNetwork(online: Boolean) {
        store.set { it.copy(online = online) }
        // Regaining network polls at once, while going offline only records the flag.
        if (online) pollNow()
    }
}
