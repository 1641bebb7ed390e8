package app.xgo.captain.home

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import app.xgo.captain.R
import app.xgo.captain.account.Toggle
import app.xgo.captain.core.Alerts
import app.xgo.captain.core.Feed
import app.xgo.captain.core.Notice
import app.xgo.captain.core.Offer
import app.xgo.captain.core.Pos
import app.xgo.captain.core.Rules
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.Store
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.BannerDef
import app.xgo.captain.map.HeatData
import app.xgo.captain.map.OffersMap
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.shift.Fix
import app.xgo.captain.shift.Locator
import app.xgo.captain.shift.ShiftEngine
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * The captain home: the map layers (heat, radar, pins, night theme), the shift button
 * and the offer cards' accept / decline / expiry flow.
 */
class HomeController(
    private val store: Store,
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val feed: Feed,
    private val shift: ShiftEngine,
    val sheets: Sheets,
    val toasts: Toasts,
    val map: OffersMap,
    /** Opens the OS app settings page; no-op by default. */
    var openAppSettings: () -> Unit = {},
    /** Countdown alerts; when null the ticks are skipped. */
    var alerts: Alerts? = null,
) {
    /** Opens the ride screen for an accepted offer id. */
    var goRide: (Long) -> Unit = {}

    /** Opens the wallet page. */
    var goWallet: () -> Unit = {}

    /** Per-card error text and the time it was raised; [tick] drops it after 12s. */
    val cardErr = mutableStateMapOf<Long, Pair<String, Long>>()

    /** offer id → the `offerExpiresAt` already handled, so an expired card is hidden and handled once. */
    val passed = mutableStateMapOf<Long, String>()

    private var heat: HeatData? = null
    private var heatAt = 0L

    var resetSeq by mutableStateOf(0)
        private set

    var ui by mutableStateOf(
        HomeUi(
        heatOn = prefs.getString(HEAT_KEY, null) != "0",
        radarOn = prefs.getString(RADAR_KEY, null) != "0",
        pinsOn = prefs.getString(PINS_KEY, null) != "0",
        )
    )
        private set

    var dark by mutableStateOf(
        prefs.getString(THEME_KEY, null) == "dark",
    )
        private set

    var vibrate by mutableStateOf(vibrateOn())
        private set

    var locator: Locator? = null

    private var locating = false

    /** A one-off located position, shown while the store has no position of its own. */
    var lookPos by mutableStateOf<Pos?>(null)
        private set

    /** Fetches the heat layer at most every 10 minutes; a cached one is just repainted. */
    fun loadHeat() {
        if (System.currentTimeMillis() - heatAt < 600_000 && heat != null) {
            map.heat(heat, ui.heatOn); return
        }
        heatAt = System.currentTimeMillis()
        scope.launch {
            heat = try {
                val raw = withContext(Dispatchers.IO) { loadHeatRaw() }
                val data = HeatData.parse(raw.data)
                ui = ui.copy(heatNote = "${data.total} طلب بآخر شهر · ${data.zones.size} منطقة")
                data
            } catch (_: Exception) { null }
            map.heat(heat, ui.heatOn)
            paintHeat()
        }
    }

    /** Marks whether the loaded heat has any cells to show. */
    private fun paintHeat() {
        ui = ui.copy(
            heatHasCells = heat?.cells?.isNotEmpty() == true
        )
    }

    fun onMapReady() {
        ui = ui.copy(
            mapFailed = map.failed,
        )
        if (map.ready) loadHeat()
    }

    /** Reloads the heat once it is 10 minutes old, only while the map is ready. */
    fun tickHeat() {
        if (map.ready && System.currentTimeMillis() - heatAt >= 600_000) loadHeat()
    }

    fun toggleHeat() {
        val on = !ui.heatOn
        prefs.edit().putString(HEAT_KEY, if (on) "1" else "0").apply()
        ui = ui.copy(heatOn = on)
        map.heat(heat, on)
        paintHeat()
    }

    fun toggleRadar() {
        val on = !ui.radarOn
        prefs.edit().putString(RADAR_KEY, if (on) "1" else "0").apply()
        ui = ui.copy(radarOn = on)
    }

    fun togglePins() {
        val on = !ui.pinsOn
        prefs.edit().putString(PINS_KEY, if (on) "1" else "0").apply()
        ui = ui.copy(pinsOn = on)
    }

    fun toggleFollow() {
        val on = !map.follow
        // Turning follow on without any known position asks for one first.
        if (on && store.get().pos == null && lookPos == null) locate()
        map.followMe(on)
        toasts.show(if (on) "الخريطة عم تلحقك" else "وقّفنا اللحاق")
    }

    /** The map filter sheet: toggles for pins, heat, radar and the night map. */
    fun openFilter() {
        scope.launch {
            sheets.open(
                SheetSpec(
                    id = "map-filter",
                    title = "شو بدك تشوف عالخريطة",
                    body = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Toggle(R.drawable.ic_pin, "الطلبات", ui.pinsOn, TogglePinsRef(this@HomeController))
                        Toggle(R.drawable.ic_flame, "أماكن الطلب (المكعبات)", ui.heatOn, ToggleHeatRef(this@HomeController))
                        Toggle(R.drawable.ic_radar, "دائرة المدى حواليك", ui.radarOn, ToggleRadarRef(this@HomeController))
                        Toggle(R.drawable.ic_moon, "الخريطة الليلية", dark, ToggleThemeRef(this@HomeController))
                    } },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                ),
            )
        }
    }

    fun toggleMute() {
        val muted = !store.get().mute
        store.set { it.copy(mute = muted) }
        prefs.edit().putString(MUTE_KEY, if (muted) "1" else "0").apply()
    }

    /** Switches the basemap to dark or light. */
    fun setTheme(d: Boolean) {
        if (d != dark) toggleTheme()
    }

    /** No stored answer means ON. */
    fun vibrateOn(): Boolean = prefs.getString("captain2:vibrate", null) != "0"

    fun toggleVibrate() {
        prefs.edit().putString("captain2:vibrate", if (vibrateOn()) "0" else "1").apply()
        vibrate = vibrateOn()
    }

    fun toggleTheme() {
        dark = !dark
        prefs.edit().putString(THEME_KEY, if (dark) "dark" else "light").apply()
    }

    /** Recenters on the known position, or asks the [locator] for a one-off fix. */
    fun locate() {
        val state = store.get()
        map.recenter()

        if (state.pos != null) {
            lookPos = null
            map.update(state.feed.offers, state.pos)
            return
        }

        val locator = locator ?: return
        if (locating) return
        locating = true
        scope.launch { runLocate(locator) }
    }

    /** Paints a located fix; the store's own position still wins when it has one. */
    private fun showLook(f: Fix) {
        val pos = Pos(f.lat, f.lng, acc = f.accuracy?.toInt(), at = System.currentTimeMillis(), heading = f.heading)
        lookPos = pos
        val state = store.get()
        map.recenter()
        map.update(state.feed.offers, state.pos ?: pos)
    }

    /** Off → start the shift; acquiring → cancel locally; on → stop it. */
    fun onShiftClick() {
        when (store.get().shift) {
            is ShiftState.Off -> scope.launch { shift.startShift() }
            is ShiftState.Acquiring -> shift.endLocal()
            is ShiftState.On -> scope.launch {
                val (ended, err) = shift.stopShift()
                if (ended) toasts.show("سكّرت الوردية — يعطيك العافية")
                else store.set {
                    it.copy(notice = Notice(err ?: "ما زبط سكّر الوردية", "danger", System.currentTimeMillis()))
                }
            }
            else -> {}
        }
    }

    /** Explains the denied location permission and can open the OS settings page. */
    fun gpsHelp() {
        scope.launch {
            val choice = sheets.open(SheetSpec(
                id = "gps-help",
                title = "إذن الموقع مرفوض — هيك بتفعّله",
                body = { GpsHelpBody() },
                buttons = listOf(SheetBtn("افتح الإعدادات", BtnStyle.PRIMARY, "settings"), SheetBtn("تمام", BtnStyle.SECONDARY, "ok")),
            ))
            if (choice == "settings") openAppSettings()
        }
    }

    /** Banner taps, routed by banner id. */
    fun onBanner(b: BannerDef) = when (b.id) {
        "gps", "shift-err" -> gpsHelp()
        "stale" -> feed.pollNow()
        else -> {}
    }

    fun onFix(fix: String) {
        when (fix) {
            "retry" -> feed.pollNow()
            "shift" -> scope.launch { shift.startShift() }
            "topup" -> goWallet()
        }
    }

    /** Offers not hidden and not already handled as expired. */
    fun visibleOffers(st: app.xgo.captain.core.State): List<Offer> = st.feed.offers.filter { o ->
        st.hidden[o.id] == null && (o.offerExpiresAt == null || passed[o.id] != o.offerExpiresAt)
    }

    private fun now(): Long = System.currentTimeMillis()

    /** Removes the offer from the feed and shows [text] as a notice. */
    private fun goneOffer(id: Long, text: String) = store.set {
        it.copy(
            feed = it.feed.copy(offers = it.feed.offers.filter { o -> o.id != id }),
            notice = Notice(text, "info", now()),
        )
    }

    /** Removes the offer from the feed and marks it hidden. */
    private fun dropOffer(id: Long) = store.set {
        it.copy(
            feed = it.feed.copy(offers = it.feed.offers.filterNot { o -> o.id == id }),
            hidden = it.hidden + (id to now()),
        )
    }

    /** Closes a card whose time ran out; `passed` is set first so the tick can't re-enter.
     *  The server is told, then the feed is repolled. */
    fun expireOffer(o: Offer) {
        val st = store.get()
        if (passed[o.id] == o.offerExpiresAt || st.acceptPending == o.id) return
        passed[o.id] = o.offerExpiresAt ?: ""
        scope.launch {
            try { withContext(Dispatchers.IO) { expireOfferRequest(o) } } catch (_: Throwable) {}
            feed.pollNow()
        }
        goneOffer(o.id, EXPIRED_TEXT)
    }

    /** Accepts an offer; lost or gone offers are explained, other failures stay on the card. */
    fun acceptOffer(id: Long, ms: Long) {
        val st = store.get()
        if (st.acceptPending != null) { resetSeq++; return }
        val block = Rules.acceptBlock(st)
        if (block != null) {
            cardErr[id] = block.text to now()
            resetSeq++
            return
        }
        cardErr.remove(id)
        store.set { it.copy(acceptPending = id) }
        scope.launch {
            try {
                try {
                    withContext(Dispatchers.IO) { acceptOfferRequest(id, ms) }
                    // The accepted offer leaves the list and becomes the active one.
                    store.set { s ->
                        val offer = s.feed.offers.firstOrNull { it.id == id }
                        s.copy(
                            feed = s.feed.copy(
                                offers = s.feed.offers.filter { it.id != id },
                                active = offer?.copy(status = "ASSIGNED") ?: s.feed.active,
                            ),
                            hidden = s.hidden + (id to now()),
                        )
                    }
                    toasts.show("الطلب إلك — روح عالزبون")
                    goRide(id)
                    feed.pollNow()
                } catch (e: Exception) {
                    val err = e as? ApiError
                    when (err?.code) {
                        "offer_expired" -> {
                            val offer = store.get().feed.offers.firstOrNull { it.id == id }
                            if (offer != null) passed[id] = offer.offerExpiresAt ?: ""
                            goneOffer(id, EXPIRED_TEXT)
                        }
                        "lost", "ride_gone" -> {
                            dropOffer(id)
                            store.set { it.copy(notice = Notice(
                                if (err.code == "lost") "سبقك كابتن تاني على هالطلب" else "هالطلب راح — ما عاد معروض",
                                "warn", now())) }
                        }
                        else -> { cardErr[id] = (err?.text ?: "ما زبط القبول — جرّب تاني") to now(); resetSeq++ }
                    }
                    feed.pollNow()
                }
            } finally {
                // Clear the pending mark whatever the outcome.
                store.set { it.copy(acceptPending = null) }
            }
        }
    }

    /** Decline confirm sheet; "ok" declines while the sheet stays open, a "gone" result
     *  drops the card. */
    fun openDecline(id: Long) {
        val st = store.get()
        if (st.declinePending != null) return
        val pen = st.config.declinePenalty
        val (title, body) = Rules.declineText(pen)
        val variant = if (pen > 0) "danger" else "info"
        val buttons = listOf(SheetBtn("مو إلي، ارفضه", BtnStyle.DANGER, "ok"), SheetBtn("لا، رجوع", BtnStyle.SECONDARY, "cancel"))
        scope.launch {
            // Checks the offer while the sheet is open; cancelled once it closes.
            val gone = Ref.BooleanRef()
            val fetch = scope.launch { checkRideGone(id, gone) }
            val r = sheets.open(SheetSpec("decline-sheet", title, body, variant, buttons = buttons,
                onAction = { action ->
                    if (action == "ok") { doDecline(id); true } else false
            }))
            fetch.cancel()
            if (r == "gone") dropOffer(id)
        }
    }

    /** Declines without a sheet; the card is dropped whatever the answer. */
    fun declineDirect(id: Long) {
        if (store.get().declinePending != null) return
        store.set { it.copy(declinePending = id) }
        scope.launch {
            try {
                val d = withContext(Dispatchers.IO) { declineDirectRequest(id) }.data
                val pen = (d.optDouble("penalty", 0.0)).let { if (it.isNaN()) 0.0 else it }
                if (d.has("balance") && !d.isNull("balance")) store.set {
                    it.copy(wallet = it.wallet?.copy(balance = d.optDouble("balance").toLong()))
                }
                toasts.show(if (pen > 0) "رفضت الطلب — انخصم ${Fmt.money(pen)}"
                    else "رفضت الطلب — بلا غرامة")
            } catch (_: Exception) {
            }
            store.set { it.copy(declinePending = null) }
            dropOffer(id)
            feed.pollNow()
        }
    }

    /** Declines from the open confirm sheet. `ride_gone` closes it without a charge; other
     *  failures keep the sheet open with the error and a retry button. */
    private fun doDecline(id: Long) {
        if (store.get().declinePending != null) return
        store.set { it.copy(declinePending = id) }
        sheets.update { s ->
            s.copy(buttons = s.buttons.map { if (it.kind == BtnStyle.DANGER) it.copy(label = "عم نرفض…") else it }, busy = true, error = null)
        }
        scope.launch {
            try {
                val d = withContext(Dispatchers.IO) { doDeclineRequest(id) }.data
                val pen = (d.optDouble("penalty", 0.0)).let { if (it.isNaN()) 0.0 else it }
                if (d.has("balance") && !d.isNull("balance")) store.set {
                    it.copy(wallet = it.wallet?.copy(balance = d.optDouble("balance").toLong()))
                }
                store.set { it.copy(declinePending = null) }
                sheets.close("done")
                dropOffer(id)
                toasts.show(if (pen > 0) "رفضت الطلب — انخصم ${Fmt.money(pen)}"
                    else "رفضت الطلب — بلا غرامة")
                feed.pollNow()
            } catch (e: Exception) {
                val err = e as? ApiError
                if (err?.code == "ride_gone") {
                    store.set { it.copy(declinePending = null) }
                    sheets.close("done"); dropOffer(id)
                    store.set { it.copy(notice = Notice("هالطلب راح — ما انخصم شي", "info", now())) }
                    feed.pollNow()
                } else {
                    val msg = err?.text ?: "ما زبط الرفض — جرّب تاني"
                    store.set { it.copy(declinePending = null) }
                    sheets.update { s ->
                        s.copy(error = msg, busy = false, buttons = listOf(SheetBtn("جرّب مرة تانية", BtnStyle.DANGER, "ok"), SheetBtn("لا، رجوع", BtnStyle.SECONDARY, "cancel")))
                    }
                }
            }
        }
    }

    /** The 1s tick: expires offers whose countdown reached 0 and ticks the countdown alert
     *  for the [front] card unless it is being accepted. */
    fun tick(front: Long?) {
        val st = store.get()
        val now = now()
        for (o in visibleOffers(st)) {
            val (left, _) = Rules.offerLeft(o.offerExpiresAt, now, st.skew, st.config.offerSeconds) ?: continue
            if (left <= 0) expireOffer(o)
            else if (o.id == front && st.acceptPending != o.id) alerts?.countdownTick(left)
        }
        // Sweep the 12s error cards.
        cardErr.entries.removeAll { now - it.value.second >= 12_000 }
        // Expire the 10s card notice.
        if (st.notice != null && now - st.notice.at >= 10_000) store.set { it.copy(notice = null) }
    }

    internal fun loadHeatRaw(): Api.Result {
        // Returns the raw result; callers must parse the heat payload themselves.
        return api.get("/captain/heat", 0)
    }

    // لاقط الموقع، بثلاث طبقات:
    //  ١) ما في صلاحية موقع؟ نطلبها؛ رفض → gpsHelp
    //  ٢) عندنا آخر موقع معروف؟ ارسمه فوراً
    //  ٣) نطلب موقع حي بحد ٨ ثواني؛ ولا نتيجة وما في موقع مرسوم → تنبيه
    internal suspend fun runLocate(loc: Locator) {
        try {
            if (!loc.hasPermission()) {
                val granted = shift.requestPermission()
                if (!granted) {
                    gpsHelp()
                    return
                }
            }
            // Checked again after the request, so a grant that never took effect still ends in
            // gpsHelp.
            if (loc.hasPermission()) {
                val first = loc.lastKnown()
                if (first != null) {
                    showLook(first)
                }
                val live = loc.current(8000)
                if (live != null) {
                    showLook(live)
                } else if (lookPos == null) {
                    toasts.show("ما قدرنا نحدد موقعك — تأكد إنو الـGPS شغّال")
                }
            } else {
                gpsHelp()
            }
        } finally {
            // Cleared on every exit, including the early return and exceptions.
            locating = false
        }
    }

    // مرجع مربوط لـ HomeController.togglePins
    internal class TogglePinsRef(private val controller: HomeController) : () -> Unit {
        override fun invoke() {
            controller.togglePins()
        }
    }

    // مرجع مربوط لـ HomeController.toggleHeat
    internal class ToggleHeatRef(private val controller: HomeController) : () -> Unit {
        override fun invoke() {
            controller.toggleHeat()
        }
    }

    // مرجع مربوط لـ HomeController.toggleRadar
    internal class ToggleRadarRef(private val controller: HomeController) : () -> Unit {
        override fun invoke() {
            controller.toggleRadar()
        }
    }

    // مرجع مربوط لـ HomeController.toggleTheme
    internal class ToggleThemeRef(private val controller: HomeController) : () -> Unit {
        override fun invoke() {
            controller.toggleTheme()
        }
    }

    // عقد الـ backend:
    //  POST /captain/ride/:id/pass
    internal fun expireOfferRequest(offer: Offer): Api.Result {
        // Expiry posts to pass, not decline, keyed by the offer's id.
        return api.post("/captain/ride/${offer.id}/pass")
    }

    // عقد الـ backend:
    //  POST /captain/ride/:id/accept  body: {slide_ms}
    internal fun acceptOfferRequest(id: Long, ms: Long): Api.Result {
        // The caller's ms value is sent unchanged as the slide_ms field.
        return api.post("/captain/ride/$id/accept", JSONObject().put("slide_ms", ms))
    }

    // شبكة أمان بالرفض: الطلب ممكن يكون أُخذ/حُذف والشيت مفتوح.
    // بدون هالفحص الشيت بيضل "قرار طلبك" فوق رايد ماتت
    internal suspend fun checkRideGone(id: Long, gone: Ref.BooleanRef) {
        // Only a 404, or a ride that is no longer open, reaches the sheet rewrite; any other outcome
        // keeps the sheet.
        try {
            val result = withContext(Dispatchers.IO) {
                api.get("/captain/ride/$id", 0, 6_000)
            }
            // A missing ride object gives nothing to judge, so the sheet stays.
            val ride = result.data.optJSONObject("ride") ?: return
            // 404 يُلتقط أدناه؛ DISPATCHING بلا ملكية = العرض لسا قائم → لا تحكم
            val stillOpen =
                ride.optString("status") == "DISPATCHING" && !ride.optBoolean("mine")
            if (stillOpen) return
        } catch (e: ApiError) {
            if (e.status != 404) return // مو موثوق → لا تحكم
        } catch (e: Exception) {
            return // خطأ → لا تحكم
        }
        // gone is shared between checks, so the sheet is rewritten at most once.
        if (gone.element) return
        if (sheets.current?.id != "decline-sheet") return // الشيت مو مفتوح — لا تعدّله
        gone.element = true
        sheets.update { spec ->
            spec.copy(
                title = "هالطلب راح — ما في خصم",
                buttons = listOf(
                    SheetBtn("تمام، شيله", BtnStyle.PRIMARY, "gone"),
                ),
            )
        }
    }

    // عقد الـ backend:
    //  POST /captain/ride/:id/decline
    internal fun declineDirectRequest(id: Long): Api.Result {
        // Same decline endpoint as doDeclineRequest; editing this path leaves that one unchanged.
        return api.post("/captain/ride/$id/decline")
    }

    // عقد الـ backend:
    //  POST /captain/ride/:id/decline
    internal fun doDeclineRequest(id: Long): Api.Result {
        // Sends no body; the ride id in the path is all the backend gets.
        return api.post("/captain/ride/$id/decline")
    }

    companion object {
        const val HEAT_KEY = "captain2:heat"
        const val RADAR_KEY = "xgo:radar"
        const val PINS_KEY = "xgo:pins"
        const val THEME_KEY = "xgo-theme"
        const val MUTE_KEY = "captain2:mute"
        const val EXPIRED_TEXT = "خلص الوقت — راح الطلب لغيرك"
    }
}
