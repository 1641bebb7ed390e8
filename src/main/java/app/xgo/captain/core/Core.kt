/*
 * Builds one process-wide object that creates and wires every controller of the captain app around
 * a single Store, one SharedPreferences file and one main-thread CoroutineScope. Controllers
 * receive lambdas rather than values, so they read the current token, visibility and network flag
 * each time they need them. A one-second ticker auto-opens the active ride, ticks offers while the
 * app is hidden and refreshes the floating bubble. Collectors started in init register push per
 * driver and jump to the active ride after the first successful feed. Screen changes go through
 * go(), which updates the route and then opens the matching controller.
 */
package app.xgo.captain.core

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.account.Docs
import app.xgo.captain.account.PhotoUpload
import app.xgo.captain.account.ProfileImages
import app.xgo.captain.bubble.Bubble
import app.xgo.captain.bubble.BubbleActions
import app.xgo.captain.bubble.BubbleState
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.GpsHealth
import app.xgo.captain.frame.Route
import app.xgo.captain.home.HomeController
import app.xgo.captain.home.frameOf
import app.xgo.captain.login.LoginController
import app.xgo.captain.map.MapStyleSource
import app.xgo.captain.map.OffersMap
import app.xgo.captain.map.RideMap
import app.xgo.captain.net.Api
import app.xgo.captain.packages.PackagesController
import app.xgo.captain.push.Push
import app.xgo.captain.ride.NavEngine
import app.xgo.captain.ride.RideAction
import app.xgo.captain.ride.RideController
import app.xgo.captain.ride.RideLogic
import app.xgo.captain.rides.RidesController
import app.xgo.captain.safety.Safety
import app.xgo.captain.shift.AndroidLocator
import app.xgo.captain.shift.PrefsPointStore
import app.xgo.captain.shift.ShiftEngine
import app.xgo.captain.shift.ShiftService
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import app.xgo.captain.wallet.ShopContests
import app.xgo.captain.wallet.WalletController
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the only way to get an instance is the companion's get(), which
 * also runs boot() exactly once.
 */
class Core private constructor(private val appCtx: Context) {
    val prefs: SharedPreferences = appCtx.getSharedPreferences("xgo", Context.MODE_PRIVATE)
    /**
     * Mute is on only when the stored value is exactly "1"; a missing key or any other value
     * starts unmuted.
     */
    val store = Store(State(mute = prefs.getString("captain2:mute", null) == "1"))
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main keeps store writes and UI callbacks on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Starts as true and is changed only by the network callback registered in boot(); Feed reads
     * it through a lambda.
     */
    private var netOnline = true

    /**
     * Loaded once at construction; after that only saveToken changes it, keeping the field and the
     * stored preference in step.
     */
    var token: String? = prefs.getString(TOKEN_KEY, null)
        private set

    var visible = false
        private set

    private val locator = AndroidLocator(appCtx)
    /**
     * The session-dead callback refers to session inside a lambda, so the later declaration is
     * only read when the callback fires.
     */
    val api = Api({ token }, { scope.launch { session.sessionDead() } })
    val shift = ShiftEngine(store, api, PrefsPointStore(prefs), scope, locator, emit = ::emit)
    /**
     * Visibility, network state and whether a shift is on are passed as lambdas so Feed always
     * sees live values.
     */
    val feed = Feed(store, api, scope, shift, { visible }, { netOnline }, { store.get().shift is ShiftState.On })
    /**
     * The token is saved before onLoggedIn is launched, so the session and Api already see the new
     * token.
     */
    val login = LoginController(api, prefs, scope, { t -> saveToken(t); scope.launch { session.onLoggedIn() } })
    /**
     * When msg is non-null, ride, wallet, safety and login state are reset, defaultRoute is
     * re-armed and the route returns to OFFERS; the message goes to login in both cases.
     */
    val session: Session = Session(store, api, prefs, scope, feed, shift, { token }, { saveToken(null) }, { msg ->
        if (msg != null) {
            login.reset()
            ride.reset()
            wallet.clearIntents()
            safety.reset()
            defaultRoute = true
            store.set { it.copy(route = Route.OFFERS, routeId = null) }
        }
        login.setMessage(msg)
    })
    val sheets = Sheets.shared
    val toasts = Toasts.shared
    val alerts = Alerts(appCtx, prefs, store)
    val mapSrc = MapStyleSource(api, scope, Api.host("https://server.example"))
    val rideMap = RideMap(mapSrc, scope)
    /** ارتفاع خريطة التنقّل بالبكسل، يُستعمل لتوسيط كاميرا التنقّل. */
    var navMapHeightPx: Int = 1600
    private var tts: TextToSpeech? = null   // صوت التنقّل العربي
    /**
     * The first call only creates the engine; that text is spoken from the init callback once the
     * engine reports SUCCESS, after it is set to Arabic. Later calls flush the queue and speak at
     * once.
     */
    private fun speak(t: String) {
        val e = tts
        if (e == null) {
            tts = TextToSpeech(appCtx) { s ->
                if (s == TextToSpeech.SUCCESS) {
                    tts?.language = Locale("ar"); tts?.speak(t, TextToSpeech.QUEUE_FLUSH, null, "nav")
                }
            }
        } else e.speak(t, TextToSpeech.QUEUE_FLUSH, null, "nav")
    }

    /** تفضيل صوت التنقّل؛ الإطفاء يُسكت الكلام الجاري فوراً. */
    fun voiceOn(): Boolean = prefs.getString("captain2:nav-voice", null) != "0"
    /**
     * SharedPreferences apply() updates the in-memory value immediately, so the second voiceOn()
     * already reads the new setting and stops speech only when voice was just turned off.
     */
    fun toggleVoice() { prefs.edit().putString("captain2:nav-voice", if (voiceOn()) "0" else "1").apply(); if (!voiceOn()) tts?.stop() }

    private fun inboxNotify(line: String) {
        Push.show(appCtx, "يلا خدني XGo كابتن", "🔔 $line")
    }

    /**
     * With a null bearing the ride map follows and routes to the selection; with a bearing it
     * switches to the navigation camera, using navMapHeightPx.
     */
    val ride = RideController(store, api, prefs, scope, locator, sheets, toasts,
        { feed.pollNow() }, { feed.statusNow() }, ::go,
        // التنقّل الصوتي + كاميرا خريطة الرحلة.
        nav = NavEngine(::voiceOn, ::speak, { tts?.stop() }),
        camera = { sel, brg, m -> if (brg == null) { rideMap.follow(sel); rideMap.navigate(sel) } else rideMap.navCamera(brg, m, navMapHeightPx) })
    val wallet = WalletController(store, api, prefs, scope, toasts)
    val shop = ShopContests(api, scope, toasts) { feed.statusNow() }   // المتجر والمسابقات
    val rides = RidesController(api, scope)           // سجل الرحلات
    val docs = Docs(api, scope, sheets)               // الحساب: أوراقي
    /**
     * Profile images are loaded as raw bytes through the authenticated Api.
     */
    val profileImages = ProfileImages { path -> api.bytes(path) }
    val photo = PhotoUpload(api, store, scope, toasts)
    /**
     * Safety can vibrate through alerts, post a system notification through inboxNotify and
     * request a status refresh from the feed.
     */
    val safety = Safety(store, api, prefs, scope, sheets, toasts, { p -> alerts.buzz(p) }, ::inboxNotify) { feed.statusNow() }
    val packages = PackagesController(store, api, scope, sheets, toasts) { feed.statusNow() }  // ميزة الطرود
    /**
     * Compose state, so any composable reading it recomposes when it changes.
     */
    var accountToSettings by mutableStateOf(false)
    /** عند أول ردّ ناجح للفيد: إن وُجدت رحلة نشطة والشاشة على العروض نفتح الرحلة مرة وحدة. */
    private var defaultRoute = true

    /**
     * alerts and locator are assigned after construction through apply().
     */
    val home = HomeController(store, api, prefs, scope, feed, shift, sheets, toasts, OffersMap(api, scope, Api.host("https://server.example")))
        .apply { alerts = this@Core.alerts; locator = this@Core.locator }

    init {
        // The visibility flag is passed along so alerts can react differently when the app is in
        // front.
        feed.onFresh = { ids -> alerts.newOffers(ids, visible) }
        home.goRide = { id -> go(Route.RIDE, id) }
        home.goWallet = { go(Route.WALLET, null) }
        startTicker()
        safety.start { visible }
        // تسجيل الدفع لكل سائق جديد
        scope.launch {
            // distinctUntilChanged makes registration happen once per change of driver id, not on
            // every state emission. For the id sequence 5, 5, null, 5, Push.register runs twice,
            // and null is skipped.
            store.state.map { it.driver?.id }.distinctUntilChanged().collect { id ->
                if (id != null) Push.register(prefs, api, scope, id)
            }
        }
        scope.launch {
            var prevActive: Long? = null
            // prevActive holds the last active ride id, so onFeedLostActive fires once on each
            // transition from an active ride to none, not on every emission.
            store.state.collect { state ->
                if (defaultRoute && state.feed.lastOkAt != null) {
                    defaultRoute = false
                    val active = state.feed.active
                    if (active != null && state.route == Route.OFFERS) go(Route.RIDE, active.id)
                }
                if (prevActive != null && state.feed.active == null) ride.onFeedLostActive()
                prevActive = state.feed.active?.id
            }
        }
    }

    val bubble: Bubble = Bubble(appCtx, object : BubbleActions {
        // أزرار الفقّاعة.
        override fun accept(id: Long) { home.acceptOffer(id, store.get().config.slideMs.toLong()) }
        override fun decline(id: Long) { home.declineDirect(id) }
        // Does nothing if no ride is loaded or the ride has no primary action for its status.
        override fun step() {
            val d = ride.data ?: return
            val a = RideLogic.primaryAction(d.status, ride.hasStart()) ?: return
            // إنهاء الرحلة يُفتح بالشاشة الكاملة.
            if (a.first == RideAction.DONE) openRide(d.id) else ride.runAction(a.first)
        }
        // Even with a null id the app is still brought to the front.
        override fun openRide(id: Long?) { if (id != null) go(Route.RIDE, id); bubble.openApp() }
    })
    /**
     * Ride details come from ride.data only when it matches the feed's active ride; otherwise the
     * feed's own fields are used.
     */
    private fun bubbleState(s: State, now: Long): BubbleState {
        val offer = home.visibleOffers(s).firstOrNull()
        val secs = offer?.let { Rules.offerLeft(it.offerExpiresAt, now, s.skew, s.config.offerSeconds)?.first }
        val d = ride.data.takeIf { it != null && s.feed.active?.id == it.id }
        val raw = run {   // نص الفقّاعة: سعر العرض وثوانيه، أو المسافة للرحلة النشطة
            val active = s.feed.active
            // Offer text is the formatted price plus the seconds left, e.g. price 12000 with 8
            // seconds left gives Fmt.num(12000) followed by " ل.س · 8ث"; a missing price shows
            // "—".
            if (offer != null) {
                val fare = (offer.price?.let { Fmt.num(it) } ?: "—")
                "$fare ل.س${secs?.let { " · ${it}ث" } ?: ""}"
            } else if (active != null) {
                val meters = ride.approach?.meters
                val dist = meters?.let { Fmt.dist(it / 1000.0) }
                // Minutes are rounded and floored at 1: 20 seconds gives round(0.33)=0, raised to
                // 1, and 150 seconds gives round(2.5)=3.
                val left = ride.approach?.seconds?.let { " · ${kotlin.math.max(1, Math.round(it / 60.0).toInt())} د" } ?: ""
                (dist?.plus(left)) ?: ride.distText().first.takeIf { it != "—" }
            } else null
        }
        // GPS مرفوض أو مفقود أثناء الوردية.
        val gpsBad = s.shift is ShiftState.On && (s.shift.gps == GpsHealth.DENIED ||
                s.shift.gps == GpsHealth.LOST)
        return BubbleState(
            offer = offer, offerLeft = secs,
            rideId = s.feed.active?.id, rideStatus = d?.status ?: s.feed.active?.status,
            rideFrom = d?.fromText ?: s.feed.active?.fromText, rideTo = d?.toText ?: s.feed.active?.toText,
            rideStep = d?.let { RideLogic.primaryAction(it.status, ride.hasStart())?.second },
            clientPhone = d?.clientPhone, pill = raw, gpsBad = gpsBad,
        )
    }

    /**
     * The loop runs on Main for the scope's lifetime, and the one-second delay comes before each
     * pass, including the first.
     */
    private fun startTicker() {
        scope.launch {
            while (true) {
                delay(1000)
                val s = store.get(); val now = System.currentTimeMillis()
                // شاشة الرحلة تُفتح تلقائياً للرحلة النشطة
                val act = s.feed.active
                if (s.boot == BootPhase.APP && act != null) {
                    // Opens the active ride only if it is not already shown, then updates its
                    // position on every tick.
                    if (ride.shownId != act.id) ride.open(act.id)
                    ride.onPos()
                }
                if (!visible) home.tick(home.visibleOffers(s).firstOrNull()?.id)
                // الفقّاعة تظهر خارج التطبيق أثناء الوردية أو الرحلة النشطة
                val on = !visible && s.boot == BootPhase.APP && (s.shift is ShiftState.On || act != null)
                bubble.update(on, bubbleState(s, now))
            }
        }
    }

    /** يطلب إذن الرسم فوق التطبيقات مرة وحدة فقط. */
    fun askOverlayOnce(open: () -> Unit) {
        // Returns early if the permission is already granted or was asked before.
        if (bubble.canDraw() || prefs.getString("bubble-asked", null) == "1") return
        // The flag is written before the sheet opens, so dismissing it still counts as asked.
        prefs.edit().putString("bubble-asked", "1").apply()
        scope.launch {
            val r = sheets.open(SheetSpec("bubble-sheet", "خلّي الطلبات تبين فوق التطبيقات",
                "لما تطلع من التطبيق والوردية شغّالة، بتضل دائرة صغيرة عالشاشة فيها الطلب الجديد ومشوارك",
                buttons = listOf(
                    SheetBtn("اسمح", BtnStyle.PRIMARY, "ok"),
                    SheetBtn("مو هلق", BtnStyle.SECONDARY, "cancel"),
                )))
            if (r == "ok") open()
        }
    }

    fun go(r: Route, id: Long?) {
        store.set { it.copy(route = r, routeId = id) }
        // Going to the ride already on screen reloads it with load(id, true) instead of opening it
        // again.
        if (r == Route.RIDE && id != null) { if (ride.shownId == id) ride.load(id, true) else ride.open(id) }
        if (r == Route.WALLET) wallet.open()
        // Whether the rides history fetches from the server depends on the store's v2Server flag.
        if (r == Route.RIDES) rides.open(fetch = store.get().v2Server)
        if (r == Route.PACKAGES) packages.open()
    }

    /** ناقل أحداث الشفت إلى الفيد. */
    private fun emit(e: String) {
        // Unrecognised event strings are ignored.
        when (e) { "poll-now" -> feed.pollNow(); "status-now" -> feed.statusNow() }
    }

    private fun saveToken(t: String?) {
        // A null token removes the key instead of storing a value.
        prefs.edit().let { if (t == null) it.remove(TOKEN_KEY) else it.putString(TOKEN_KEY, t) }.apply()
        token = t
    }

    private fun boot() {
        // Login state is restored only when no token was saved.
        if (token == null) login.restore()
        session.restore()

        // حالة الشبكة: عودة الاتصال توقظ الفيد والجلسة والشفت، وانقطاعه يُعلَّم بالحالة.
        val cm = appCtx.getSystemService(ConnectivityManager::class.java)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Regaining a network wakes the feed, the session and the shift; losing it only
                // clears netOnline and the store's online flag.
                scope.launch { netOnline = true; feed.onNetwork(true); session.onWake(); shift.onForeground() }
            }
            override fun onLost(network: Network) {
                scope.launch { netOnline = false; store.set { it.copy(online = false) } }
            }
        })

        // خدمة الوردية الأمامية تتبع نص الشفت: تشتغل مع الوردية وتوقف بانتهائها.
        scope.launch {
            // Maps state to the shift subtitle while a shift is on and to null otherwise, so the
            // foreground service starts or updates only when that text changes and stops when the
            // shift ends.
            store.state.map { if (it.shift is ShiftState.On) FrameText.shiftTexts(frameOf(it)).sub else null }
                .distinctUntilChanged()
                .collect { text -> if (text != null) ShiftService.start(appCtx, text) else ShiftService.stop(appCtx) }
        }
    }

    fun onVisible(v: Boolean) {
        // Feed is told about every visibility change, but session and shift are woken only when
        // the app becomes visible.
        visible = v; feed.onVisibility(v)
        if (v) {
            session.onWake()
            shift.onForeground()
        }
    }

    /** تأكيد الخروج؛ النص يختلف إن كانت الوردية شغّالة. */
    fun confirmLogout() { scope.launch {
        val on = store.get().shift is ShiftState.On
        val body = if (on) "رح تتسكّر ورديتك كمان وتوقف الطلبات" else "رح تحتاج كود واتساب لترجع تدخل"
        val confirm = if (on) "اطلع وسكّر الوردية" else "اطلع"
        // session.logout() runs only if the sheet is confirmed.
        if (sheets.confirm("logout-sheet", "بدك تطلع من الحساب؟", body, confirm)) session.logout()
    } }

    companion object {
        const val TOKEN_KEY = "captain_token"
        /**
         * Volatile makes a published instance visible to all threads for the unlocked check in
         * get().
         */
        @Volatile private var inst: Core? = null
        /** النسخة الحالية إن أُنشئت، وإلا null. */
        fun peek(): Core? = inst
        /**
         * Double-checked locking: the lock is taken only while no instance exists, and boot() runs
         * inside it on the new instance, so it runs once. applicationContext keeps the singleton
         * from holding an Activity.
         */
        fun get(ctx: Context): Core = inst ?: synchronized(this) {
            inst ?: Core(ctx.applicationContext).also { inst = it; it.boot() }
        }
    }
}
