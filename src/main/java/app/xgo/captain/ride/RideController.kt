package app.xgo.captain.ride

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.xgo.captain.core.Store
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.Route
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.shift.Locator
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The active-ride controller. Loads the ride detail, runs the action chain,
 *  polls while the ride is active, and settles the receipt and the customer
 *  rating. */
class RideController(
    private val store: Store,
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val locator: Locator,
    private val sheets: Sheets,
    private val toasts: Toasts,
    private val pollNow: () -> Unit,
    private val statusNow: () -> Unit,
    private val go: (Route, Long?) -> Unit,
    /** Turn-by-turn guidance engine. */
    val nav: NavEngine = NavEngine({ true }, { }, { }),
    private val camera: (followCamera: Boolean, center: LatLng?, headingDeg: Double?) -> Unit = { _, _, _ -> },
) {
    private var seq = 0
    private var pollJob: Job? = null

    /** The follow camera's on/off and the guidance banner. */
    var navOn by mutableStateOf(false); private set
    var navBanner by mutableStateOf<NavBanner?>(null); private set
    var data by mutableStateOf<RideDetail?>(null); internal set
    var error by mutableStateOf<String?>(null); internal set
    var shownId by mutableStateOf<Long?>(null); private set
    var approach by mutableStateOf<Approach?>(null); internal set
    var busy by mutableStateOf<RideAction?>(null); internal set
    var msg by mutableStateOf<String?>(null); internal set
    var rejected by mutableStateOf(false); internal set
    var gpsFailSince by mutableStateOf<Long?>(null); private set
    var noStart by mutableStateOf(prefs.getString(NOSTART_KEY, null) == "1"); internal set
    private var lastNavPos = 0L

    /** Whether the START button is offered: only on the v2 server and
     *  while the captain has not hidden it locally. */
    fun hasStart(): Boolean = store.get().v2Server && !noStart

    private fun todayKey() = Fmt.syriaDayKey(System.currentTimeMillis())

    // The cap is stored as the Syria day key on which it was reached, so it lapses on the next
    // day.
    fun capReached(): Boolean = prefs.getString("captain2:nogps-cap", null) == todayKey()

    /** The receipt stored for a ride id. */
    fun storedReceipt(id: Long): Receipt? {
        return try {
            val raw = prefs.getString("captain2:receipt:$id", null) ?: return null
            RideLogic.receiptFromJson(JSONObject(raw))
        } catch (_: Throwable) { null }
    }

    fun open(id: Long) {
        // Skips reloading only when the same ride has already loaded or failed. A load still
        // pending (both null) is started again.
        if (shownId == id && (data != null || error != null)) return
        load(id)
    }

    /** Loads a ride; `quiet` reloads keep what is on screen. */
    fun load(id: Long, quiet: Boolean = false) {
        // Each load takes a new seq token, so only the newest load or reset decides what happens
        // after a fetch returns.
        val mine = ++seq
        if (!quiet) {
            shownId = id; data = null; error = null; approach = null
            rejected = false; msg = null; cancelShown = false
        }
        scope.launch {
            loadRide(mine, id, quiet)
            // A newer load or a reset has bumped seq since this request began, so this result
            // skips the cancel check.
            if (seq != mine) return@launch
            // A cancelled ride shows the cancel sheet and is not polled.
            if (RideLogic.containsCancelReason(data?.cancelReason)) showCancelled(data)
        }
    }

    /** Fetches the ride detail, updates data, handles errors and schedules the next poll. */
    private suspend fun loadRide(my: Int, id: Long, quiet: Boolean) {
        try {
            val res = withContext(Dispatchers.IO) { api.get("/captain/ride/$id", if (!quiet) 1 else 0) }
            // A newer load started or another ride is shown, so this response is stale and is dropped
            // without scheduling another poll.
            if (my != seq || shownId != id) return
            val previous = data
            val current = RideDetail.parse(res.data.getJSONObject("ride"))
            data = current
            error = null
            // The ride was active before this fetch and is now cancelled.
            if (previous != null && RideLogic.active(previous.status) && data!!.status == "CANCELLED") {
                showCancelled(data)
            }
        } catch (e: Exception) {
            if (my != seq || shownId != id) return
            val a = e as? ApiError
            val existing = data
            // A background poll on a ride that was active but is now "ride_gone" is treated as a
            // cancellation, not an error.
            if (quiet && existing != null && RideLogic.active(existing.status) && a?.code == "ride_gone") {
                showCancelled(null)
                data = existing.copy(status = "CANCELLED")
            } else if (!quiet) {
                error = a?.text ?: "ما قدرنا نجيب الطلب"
            }
        }
        // Reached after both success and handled errors, so polling continues after failures too.
        refreshApproach()
        schedulePoll()
    }

    /** Re-reads the ride every 10 s while it is active or dispatching, once
     *  the ride screen shows it and no action is running. */
    private fun schedulePoll() {
        pollJob?.cancel()
        val d = data ?: return
        // DISPATCHING is polled as well as active statuses.
        if (!RideLogic.active(d.status) && d.status != "DISPATCHING") return
        pollJob = scope.launch {
            delay(POLL_MS)
            while (true) {
                val st = store.get()
                // Reloads only while the ride screen shows this ride and no action is running;
                // otherwise it waits another 10 s. The quiet load schedules the next poll itself,
                // so this loop ends after one reload.
                if (st.route == Route.RIDE && st.routeId == shownId && shownId != null && busy == null) {
                    load(shownId!!, true)
                    return@launch
                }
                delay(POLL_MS)
            }
        }
    }

    /** Refreshes the road approach to the current target; with guidance on,
     *  the same fetch also brings the maneuver steps. */
    suspend fun refreshApproach(force: Boolean = false) {
        val st = store.get()
        val d = data ?: return
        val live = st.pos ?: return
        val cur = LatLng(live.lat, live.lng)
        val prev = approach
        val withSteps = nav.on
        // Refetch when forced, when guidance still lacks steps, or when the cached route is due.
        val navRefetch = force || (withSteps && !(prev?.nav ?: false)) ||
            RideLogic.approachDue(prev?.at, prev?.pos, System.currentTimeMillis(), cur)
        if (!RideLogic.active(d.status) || !st.v2Server || !navRefetch) return
        // The approach is stamped with the current time and position before the fetch, keeping the
        // old points. Further position updates then see it as not due and start no duplicate
        // fetch. After a failure the stamp stays, so the next try waits until the route is due
        // again.
        approach = Approach(System.currentTimeMillis(), cur, prev?.points, prev?.meters, prev?.seconds, prev?.none ?: false, prev?.nav ?: false)
        try {
            val w = withContext(Dispatchers.IO) {
                api.get(
                    "/captain/ride/%d/approach?lat=%.6f&lng=%.6f".format(Locale.US, d.id, cur.lat, cur.lng) + (if (withSteps) "&nav=1" else ""),
                    0,
                )
            }
            val a = w.data.optJSONObject("approach")
            val pts = RideDetail.pts(a?.optJSONArray("points"))
            val m = a?.optDouble("meters")?.takeUnless { it.isNaN() }
            // seconds is null when missing or JSON null. meters also drops the NaN that optDouble
            // returns for a missing key.
            val s = if (a == null || a.isNull("seconds")) null else a.optDouble("seconds").takeUnless { it.isNaN() }
            // none records an empty answer. The last flag records that steps were requested, so
            // guidance doesn't keep refetching.
            approach = Approach(System.currentTimeMillis(), cur, pts, m, s, a == null, withSteps)
            if (!withSteps) return
            val steps = a?.optJSONArray("steps")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val e = arr.getJSONObject(i)
                    NavStep(e.optDouble("lat"), e.optDouble("lng"), e.optString("text"), e.optString("maneuver"), e.optDouble("meters"))
                }
            }
            nav.setRoute(approach?.points, steps)
        } catch (_: Exception) {
            // failures stay silent
        }
    }

    /** Shows once who cancelled the ride, then goes back to the offers. */
    private fun showCancelled(r: RideDetail?) {
        // Shown once per non-quiet load; load resets the flag.
        if (cancelShown) return
        cancelShown = true
        val who = when {
            r?.cancelledBy == "client" -> "الزبون ألغى المشوار"
            r?.cancelledBy != null -> "الإدارة ألغت المشوار"
            else -> "المشوار انلغى"
        }
        scope.launch {
            sheets.open(SheetSpec(
                "ride-cancel-sheet", who,
                r?.cancelReason?.let { "السبب: $it" } ?: "ما وصلنا سبب — إذا عندك سؤال احكي مع الإدارة",
                "warn",
                buttons = listOf(SheetBtn("رجّعني للطلبات", BtnStyle.PRIMARY, "ok")),
            ))
            // Runs only after the sheet closes. pollNow below runs right away.
            go(Route.OFFERS, null)
        }
        pollNow()
    }

    // ─── Position body sent with ride actions ───

    /** A fresh fix, else a stored position under a minute old, else an empty body. */
    private suspend fun pointBody(): JSONObject {
        val fix = locator.current(8_500L)
        if (fix != null) {
            gpsFailSince = null
            return JSONObject().put("lat", fix.lat).put("lng", fix.lng)
                .apply { fix.accuracy?.let { put("accuracy", Math.round(it)) } }
        }
        // Keeps the time of the first failure; later failures don't move it.
        gpsFailSince = gpsFailSince ?: System.currentTimeMillis()
        val pos = store.get().pos
        // The stored position is used only if it is under 60 s old. With neither, the body is
        // empty.
        return if (pos != null && System.currentTimeMillis() - pos.at < 60_000L) {
            JSONObject().put("lat", pos.lat).put("lng", pos.lng)
                .apply { pos.acc?.let { put("accuracy", it.toInt()) } }
        } else JSONObject()
    }

    /** Runs one ride action at a time. */
    fun runAction(action: RideAction, noGps: Boolean = false) {
        val ride = data ?: return
        // busy is set before the coroutine starts, so a second tap is refused at once.
        if (busy != null) return
        val id = ride.id
        busy = action; msg = null
        scope.launch { runActionBody(noGps, id, action) }
    }

    /**
     * Posts a ride action (arrived / start / done) and applies the result to the controller.
     */
    private suspend fun runActionBody(noGps: Boolean, id: Long, action: RideAction) {
        try {
            // No-GPS sends the captain's confirmation; else the current point.
            var body = if (noGps) JSONObject().put("no_gps", true)
                       .put("reason", "captain_confirmed_no_gps")
                       else pointBody()
            val r = try {
                withContext(Dispatchers.IO) { api.post("/captain/ride/$id/${action.path}", body) }.data
            } catch (e: ApiError) {
                // The server wants a GPS point: take one fresh fix and retry once.
                // Never for the no-GPS branch or when a point was already sent.
                if (e.code != "needs_gps" || body.has("lat") || noGps) throw e
                // With no fix, the original needs_gps error propagates to the outer catch.
                val fresh = locator.current(12_500) ?: throw e
                body = JSONObject().put("lat", fresh.lat).put("lng", fresh.lng).also {
                    // Accuracy is sent rounded to a whole number, and only when the fix has one.
                    fresh.accuracy?.let { a -> it.put("accuracy", Math.round(a)) }
                }
                withContext(Dispatchers.IO) { api.post("/captain/ride/$id/${action.path}", body) }.data
            }
            // navigated off this ride mid-flight → ignore the result (don't mutate it)
            if (shownId != id || data == null) return@runActionBody
            if (action == RideAction.DONE) {
                // texts[] / single text fallback
                val textArray = r.optJSONArray("texts")
                val texts = if (textArray == null)
                    // The has/isNull guard is needed because optString returns "" for a missing
                    // key and "null" for a JSON null.
                    listOfNotNull(r.optString("text").takeIf { r.has("text") && !r.isNull("text") })
                else (0 until textArray.length()).map { textArray.optString(it) }
                val receipt = RideLogic.receiptFrom(r.optJSONObject("receipt"), texts)
                if (receipt != null) // persist before showing
                    prefs.edit().putString("captain2:receipt:$id", receipt.toJson().toString()).apply()
                // data is non-null here because of the check above.
                data = data!!.copy(status = "DONE")
                // The ride is cleared from the feed before pollNow, so the poll starts without it.
                store.set { it.copy(feed = it.feed.copy(active = null)) }
                pollNow(); statusNow()
                if (receipt != null) showReceipt(id, receipt)
            } else {
                data = data!!.copy(status = if (action == RideAction.ARRIVED) "ARRIVED" else "IN_RIDE")
                msg = r.optString("text").takeIf { r.has("text") && !r.isNull("text") }
                    ?: if (action == RideAction.ARRIVED) "سجّلنا وصولك — الزبون وصلته رسالة" else "بلّشت المشوار — الله معك"
                approach = null
                refreshApproach() // re-tick the hint immediately for the new stage
                pollNow()
            }
        } catch (e: Exception) {
            val a = e as? ApiError
            // A 404 not_found on START is stored in prefs as the "no-start" flag and returns
            // without a failure message. The finally block still clears busy.
            if (action == RideAction.START && a?.status == 404 && a.code == "not_found") {
                prefs.edit().putString(NOSTART_KEY, "1").apply(); noStart = true
                return@runActionBody
            }
            if (action == RideAction.DONE && (a?.code == "far" || a?.code == "needs_gps")) rejected = true
            if (a?.status == 429 && noGps)
                // The cap is stored under today's key, so it only applies for that day.
                prefs.edit().putString("captain2:nogps-cap", todayKey()).apply() // remember today's no-GPS cap
            showFailure(action, a?.text ?: "ما زبط — جرّب تاني", noGps)
        } finally { busy = null }
    }

    /** The failure sheet: retry, and finishing without GPS while that is
     *  allowed and today's cap is not reached. */
    private fun showFailure(a: RideAction, reason: String, noGps: Boolean) {
        val st = store.get()
        // The no-GPS option is offered only for DONE and not when that attempt was already a
        // no-GPS one.
        val showNoGps = a == RideAction.DONE && !noGps &&
            RideLogic.noGpsVisible(st.features?.doneWithoutGps, rejected, gpsFailSince, System.currentTimeMillis(), capReached())
        scope.launch {
            val o = sheets.open(SheetSpec(
                "ride-fail-sheet", "ما زبط", reason, "danger",
                buttons = buildList {
                    add(SheetBtn("جرّب بنفس الطلب", BtnStyle.PRIMARY, "retry"))
                    if (showNoGps) add(SheetBtn("تم بدون موقع…", BtnStyle.SECONDARY, "nogps"))
                    add(SheetBtn("تمام", BtnStyle.SECONDARY, "ok"))
                },
            ))
            // Retry keeps the same no-GPS flag.
            when (o) {
                "retry" -> runAction(a, noGps)
                "nogps" -> askNoGps()
            }
        }
    }

    // ─── Action flows ───

    fun onPrimary() {
        val d = data ?: return
        val pair = RideLogic.primaryAction(d.status, hasStart()) ?: return
        // DONE goes through the confirm sheet; other actions run directly.
        if (pair.first == RideAction.DONE) askDone() else runAction(pair.first)
    }

    fun askDone() {
        val ride = data ?: return
        // The final price is preferred over the quoted one.
        val fare = ride.finalPrice ?: ride.price
        scope.launch {
            if (sheets.confirm("done-sheet", "خلص المشوار؟",
                    fare?.let { "الأجرة ~${Fmt.money(it)}" } ?: "رح يتسكّر المشوار وتنحسب العمولة",
                    "خلص المشوار", BtnStyle.PRIMARY)) runAction(RideAction.DONE)
        }
    }

    fun askCancel() {
        val d = data ?: return
        val id = d.id
        scope.launch {
            if (!sheets.confirm("cancel-sheet", "تلغي الطلب؟",
                    "الطلب بيرجع لباقي الكباتن، والإدارة بيوصلها إنك لغيته",
                    "إي، ألغيه", BtnStyle.DANGER, tone = "warn")) return@launch
            try {
                withContext(Dispatchers.IO) {
                    api.post("/captain/ride/$id/cancel", pointBody())
                }
                toasts.show("انلغى الطلب — رجع لباقي الكباتن")
                pollNow(); go(Route.OFFERS, null)
            } catch (e: Exception) {
                toasts.show((e as? ApiError)?.text ?: "ما زبط — جرّب تاني")
            }
        }
    }

    /**
     * Captain cancels an assigned ride. Returns the raw result so the caller
     * branches on `result.ok` / `result.data`.
     */
    private suspend fun postCancel(id: Long): Api.Result = api.post("/captain/ride/$id/cancel")

    /** Confirms finishing the ride without a position. */
    fun askNoGps() {
        scope.launch {
            val o = sheets.open(SheetSpec(
                "nogps-sheet", "تم بدون موقع؟",
                "رح ينقفل بالسعر المتفق عليه وبيوصل تنبيه للإدارة",
                "warn",
                { NoGpsBody() },
                listOf(
                    SheetBtn("سكّر المشوار بدون موقع", BtnStyle.DANGER, "ok"),
                    SheetBtn("لا، رجوع", BtnStyle.SECONDARY, "cancel"),
                ),
            ))
            if (o == "ok") runAction(RideAction.DONE, true)
        }
    }

    // ─── Receipt and customer rating ───

    private var rateId: Long? by mutableStateOf(null)
    private var rateStars: Int by mutableStateOf(0)
    private var rateNote: String by mutableStateOf("")
    private var cancelShown = false

    private fun ratedKey(id: Long) = "captain2:rated:$id"

    fun showReceipt(id: Long, rc: Receipt) {
        // Doesn't stack a second receipt sheet over an open one.
        if (sheets.current?.id == "receipt-sheet") return
        val ride = data
        scope.launch {
            val o = sheets.open(SheetSpec(
                "receipt-sheet", "خلص المشوار",
                body = { ReceiptBody(id, rc, ride, rating(id)) },
                buttons = listOf(SheetBtn("رجّعني للطلبات", BtnStyle.PRIMARY, "back")),
                dismissValue = "stay",
            ))
            // Dismissing returns "stay", which keeps the receipt and unsent rating. Only "back"
            // sends the rating, drops the receipt and leaves.
            if (o == "back") {
                sendRating(id); clearReceipt(id); go(Route.OFFERS, null)
            }
        }
    }

    fun openSos(onCall: (String) -> Unit) {
        val d = data ?: return
        val id = d.id
        scope.launch {
            sheets.open(SheetSpec(
                "sos-sheet", "طوارئ", tone = "danger",
                body = {
                    val sosCall = store.get().sosCall
                    val send: suspend () -> Pair<Boolean, Pair<String?, String>> = remember(this@RideController, id) {
                        { sendSos(id) }
                    }
                    SosBody(sosCall, send, onCall)
                },
                buttons = listOf(SheetBtn("سكّر", BtnStyle.SECONDARY, "close")),
            ))
        }
    }

    /**
     * The ride's SOS, sent through the server. GPS is best-effort — a null fix sends `{}`.
     *
     * Returns `(reachedServer, (call, message))`. Up to three attempts: a transient 0/5xx failure backs
     * off and retries, any other [ApiError] status stops at once.
     */
    private suspend fun sendSos(id: Long): Pair<Boolean, Pair<String?, String>> {
        // The stored position comes first. Otherwise a fresh fix is tried for up to 6000 ms, and null
        // sends an empty body.
        val loc = store.get().pos?.let { LatLng(it.lat, it.lng) }
            ?: locator.current(6_000L)?.let { LatLng(it.lat, it.lng) }
        return try {
            val body = if (loc != null) JSONObject().put("lat", loc.lat).put("lng", loc.lng) else JSONObject()
            var reply: JSONObject? = null
            var lastErr: ApiError? = null
            var attempt = 0
            while (attempt < 3) {
                try {
                    reply = withContext(Dispatchers.IO) { api.post("/captain/ride/$id/sos", body) }.data
                    break
                } catch (e: ApiError) {
                    lastErr = e
                    // definitive 4xx → stop; transient 0/5xx → back off + retry.
                    if (e.status != 0 && e.status < 500) break
                    delay(Api.backoffMs(attempt))
                }
                attempt++
            }
            // If every attempt failed, the last error is rethrown so the outer catch turns it into the
            // failure message.
            val d = reply ?: throw (lastErr ?: Exception())
            val call = d.optString("call")
            val success = if (loc != null)
                "الإدارة وصلها موقعك وعم تتواصل. إذا فيك اتصل بالطوارئ."
            else
                "الإدارة وصلها التنبيه (الموقع ما وصل — شغّل الـGPS)."
            // A call value is passed on only when the key exists and is non-empty. Otherwise it is
            // null.
            Pair(true, Pair(if (d.has("call") && call.isNotEmpty()) call else null, success))
        } catch (e: Exception) {
            val msg = (e as? ApiError)?.text ?: "ما وصل التنبيه — جرّب كمان مرة أو اتصل بالطوارئ"
            Pair(false, Pair(null, msg))
        }
    }

    fun rating(id: Long): CustomerRating? {
        // No rating input once the ride is marked rated here or the server reports it rated.
        if (prefs.getString(ratedKey(id), null) == "1") return null
        val ride = data
        if (ride != null && ride.id == id && ride.customerRated == true) return null
        val mine = rateId == id
        return CustomerRating(
            if (mine) rateStars else 0,
            if (mine) rateNote else "",
            { n ->
                if (rateId != id) { rateId = id; rateNote = "" }
                // Touching stars for a different ride moves rateId to it and clears the note. The
                // note setter below likewise clears the stars.
                rateStars = n
            },
            { n ->
                if (rateId != id) { rateId = id; rateStars = 0 }
                rateNote = n
            },
        )
    }

    /** Sends the rating once per ride id; server and network errors are
     *  retried up to three times, client errors are dropped. */
    fun sendRating(id: Long) {
        if (rateId != id) return
        val stars = rateStars
        // Only 1 to 5 stars are sent; 0 means untouched.
        if (stars !in 1..5) return
        if (prefs.getString(ratedKey(id), null) == "1") return
        val body = JSONObject().put("stars", stars)
        // The note is trimmed, cut to 200 characters and left out when empty.
        rateNote.trim().takeIf { it.isNotEmpty() }?.let { body.put("note", it.take(RATE_NOTE_MAX)) }
        // The ride is marked rated before sending, so a failed send is never repeated by a later
        // call.
        prefs.edit().putString(ratedKey(id), "1").apply()
        rateId = null
        scope.launch {
            repeat(3) { i ->
                try {
                    withContext(Dispatchers.IO) { api.post("/captain/ride/$id/rate-customer", body) }
                    return@launch
                } catch (e: ApiError) {
                    // Status 0 (no response) and 5xx are retried with backoff, up to three
                    // attempts. Other statuses and non-API exceptions end the attempt silently.
                    if (e.status != 0 && e.status < 500) return@launch
                    delay(Api.backoffMs(i))
                } catch (_: Exception) { return@launch }
            }
        }
    }

    /** Posts the captain's rating of the customer for ride [id]. */
    private suspend fun sendRatingRequest(id: Long, body: JSONObject?): Api.Result {
        // A null body throws NullPointerException here, before any request is sent.
        return api.post("/captain/ride/$id/rate-customer", body!!)
    }

    /** Drops the stored receipt of a ride. */
    fun clearReceipt(id: Long) { prefs.edit().remove("captain2:receipt:$id").apply() }

    // ─── Screen wiring ───

    /** Position update for the shown active ride: tracks GPS loss, steps
     *  the guidance and refreshes the approach. */
    fun onPos() {
        val d = data
        if (d == null || !RideLogic.active(d.status)) return
        val pos = store.get().pos
        when {
            // A fix no older than 20 s clears the GPS-loss mark only while no action runs, so a
            // failure recorded by pointBody during an action survives. A stale or missing fix
            // starts the mark once.
            pos != null && System.currentTimeMillis() - pos.at <= 20_000L -> if (busy == null) gpsFailSince = null
            gpsFailSince == null -> gpsFailSince = System.currentTimeMillis()
        }
        // Guidance steps once per new fix time, not on repeated updates with the same fix.
        if (pos != null && pos.at != lastNavPos) { lastNavPos = pos.at; navStep() }
        scope.launch { refreshApproach() }
    }

    // ─── Turn-by-turn guidance ───

    /** Turns the follow camera and the guidance on or off. */
    fun setNav(on: Boolean) {
        navOn = on
        if (on) approach = approach?.copy(at = 0) // mark the cached approach stale
        nav.setOn(on)
        if (!on) navBanner = null
        camera(on, null, null)
        // Forces a fetch so the maneuver steps arrive now.
        if (on) { scope.launch { refreshApproach(true) }; navStep() }
    }

    private fun navStep() {
        val live = store.get().pos ?: return
        val d = data ?: return
        if (!nav.on) return
        val arrivedText = if (d.status == "IN_RIDE") "وصلت للوجهة" else "وصلت لعند الزبون"
        val (heading, offRoute) = nav.tick(LatLng(live.lat, live.lng), live.heading, live.acc, arrivedText)
        // No banner without a plan.
        navBanner = if (nav.hasPlan) nav.banner else null
        camera(true, LatLng(live.lat, live.lng), heading)
        // Off route, the approach is refetched at once.
        if (offRoute) scope.launch { refreshApproach(true) }
    }

    /** Called when the feed loses an active ride: re-reads it quietly. */
    fun onFeedLostActive() {
        val id = shownId ?: return
        if (RideLogic.active(data?.status ?: "") && busy == null) load(id, true)
    }

    /** Clears the shown ride and stops polling and guidance. */
    fun reset() {
        // Bumping seq drops any in-flight load.
        seq++
        shownId = null; data = null; error = null; approach = null
        pollJob?.cancel()
        nav.reset(); navOn = false; navBanner = null
    }

    /** The distance label and its caption: the road distance when known,
     *  else the straight-line distance to the target. */
    fun distText(): Pair<String, String> {
        val ride = data ?: return "—" to ""
        val ap = approach
        val pos = store.get().pos
        if (ap?.meters != null) {
            // meters / 1000 gives km, e.g. 2350 → 2.35.
            val txt = Fmt.dist(ap.meters / 1000)
            // Minutes are rounded with a floor of 1; e.g. 20 s → 0.33 → 0 → 1, 150 s → 2.5 → 3.
            val sub = ap.seconds?.let { "أسرع طريق · ${max(1, Math.round(it / 60).toInt())} د" } ?: "بالطريق"
            return txt to sub
        }
        val tx = RideLogic.navTarget(ride.status, ride.pickup, ride.dest)
        return if (tx != null && pos != null)
            "~" + Fmt.dist(Fmt.haversineKm(pos.lat, pos.lng, tx.lat, tx.lng)) to "خط مستقيم"
        else "—" to (if (pos != null) "ما في دبوس" else "عم نحدد موقعك")
    }

    companion object {
        const val NOSTART_KEY = "captain2:no-start"
        const val POLL_MS = 10_000L
    }
}
