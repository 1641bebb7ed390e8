/*
 * Hosts the app's whole Compose UI in one activity and connects the shared Core object to the
 * platform: permission dialogs, file pickers, the clipboard, the dialer, the browser and maps
 * apps, and status-bar styling. Data flows one way. Core's state flow is collected in setContent,
 * Root picks a screen by boot phase, and App picks one by route. Screen callbacks go back into
 * Core controllers or into core.go. Result launchers are fields, so they are registered before the
 * activity starts. Location and camera requests hand their answers back through one-shot deferreds
 * that the launcher callbacks complete. Core hooks such as requestPermission and openAppSettings
 * are installed in onCreate before any content is set.
 */
package app.xgo.captain

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.xgo.captain.account.MenuPages
import app.xgo.captain.core.Core
import kotlinx.coroutines.CompletableDeferred
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import app.xgo.captain.core.BootPhase
import app.xgo.captain.frame.Route
import app.xgo.captain.safety.LocalSafety
import app.xgo.captain.theme.Xgo
import app.xgo.captain.theme.XgoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.login.LoginScreen
import app.xgo.captain.login.Splash
import app.xgo.captain.ui.BootScreen
import app.xgo.captain.ui.SheetHost
import app.xgo.captain.ui.ToastHost
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import app.xgo.captain.account.AccountActions
import app.xgo.captain.account.AccountScreen
import app.xgo.captain.account.TiersScreen
import app.xgo.captain.core.FeedPhase
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.frame.Banners
import app.xgo.captain.frame.Drawer
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.TopBar
import app.xgo.captain.home.HomeActions
import app.xgo.captain.home.HomeScreen
import app.xgo.captain.home.frameOf
import app.xgo.captain.packages.PackagesScreen
import app.xgo.captain.rides.RidesScreen
import kotlinx.coroutines.delay
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import app.xgo.captain.core.Offer
import app.xgo.captain.home.HomeController
import app.xgo.captain.home.OfferActions
import app.xgo.captain.home.OffersPager
import app.xgo.captain.map.OffersMapView
import app.xgo.captain.frame.FrameState
import app.xgo.captain.map.RideMapData
import app.xgo.captain.map.RideMapView
import app.xgo.captain.ride.LatLng
import app.xgo.captain.ride.RideActions
import app.xgo.captain.ride.RideLogic
import app.xgo.captain.ride.RideScreen
import app.xgo.captain.ride.RideView
import androidx.compose.foundation.layout.Arrangement
import app.xgo.captain.ride.RideController
import app.xgo.captain.wallet.WalletActions
import app.xgo.captain.wallet.WalletScreen
import app.xgo.captain.wallet.WalletView
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import app.xgo.captain.safety.ScannerBody
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.wallet.ShopContests
import app.xgo.captain.wallet.ShopSheetBody
import app.xgo.captain.wallet.TopupBody
import androidx.compose.foundation.layout.BoxWithConstraints
import app.xgo.captain.format.Fmt
import app.xgo.captain.login.Inbound
import app.xgo.captain.login.LoginActions
import app.xgo.captain.login.LoginRules
import app.xgo.captain.login.LoginText
import app.xgo.captain.ride.NavScreen

class MainActivity : ComponentActivity() {

    /**
     * Built on first use from this activity and then shared by every screen, launcher callback and
     * lifecycle hook below. Each core.* call in this class goes to this one instance.
     */
    internal val core by lazy { Core.get(this) }
    /**
     * Pending answer for the suspended location request. The permLauncher callback completes it,
     * or the state collector in onCreate completes it with false. It is null when no request is
     * waiting.
     */
    private var permWait: CompletableDeferred<Boolean>? = null
    /**
     * Pending answer for the camera request started by openScanner. The camLauncher callback
     * completes it and then clears it.
     */
    private var camWait: CompletableDeferred<Boolean>? = null
    internal var notifAsked = false
    /**
     * Wall-clock milliseconds of the last update check. Starting at 0 means the first onResume
     * always passes the 10-minute gate.
     */
    private var lastUpdateCheck = 0L

    // 通知权限请求
    internal val notifLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * Counts location as granted if either fine or coarse was allowed, so a coarse-only grant
     * still resumes the waiting request with true. A key missing from the result map compares
     * unequal to true and counts as denied.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { r ->
        permWait?.complete(
            r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                r[Manifest.permission.ACCESS_COARSE_LOCATION] == true,
        )
        // Cleared after completion so a later dialog result cannot complete a wait that has
        // already finished.
        permWait = null
    }

    /** 应用内更新：下载地址与版本名。 */
    private val updateUrl = mutableStateOf<String?>(null)
    /**
     * Stays empty until an announced update sets it. UpdateBar adds it in parentheses only when it
     * is non-empty.
     */
    private val updateName = mutableStateOf("")

    /** 相册选图 → 上传。 */
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // The read is wrapped in the lambda given to upload, so the stream is opened whenever
            // upload calls it. The whole image is loaded into a single byte array.
            core.photo.upload {
                contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
        }
    }

    /** PDF 账单选取 → 转发 uploadReceipt（文件名、类型、大小与内容）。 */
    private val pdfPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // These defaults stay as they are when the provider returns no row or no metadata
            // columns, so the upload then goes ahead with an empty name and a size of 0.
            var name = ""
            var size = 0L
            // A failing metadata query is swallowed here, and the upload below still runs with the
            // default name and size.
            runCatching {
                contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 for a column the provider does not expose, so
                        // each read is guarded by an index check.
                        val ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (ni >= 0) c.getString(ni)?.let { name = it }
                        val si = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                        if (si >= 0) size = c.getLong(si)
                    }
                }
            }
            // The MIME type may be null if the resolver does not know it. Closing the topup sheet
            // with "ok" is left to the wallet through the close callback.
            core.wallet.uploadReceipt(
                name = name,
                type = contentResolver.getType(uri),
                size = size,
                read = {
                    contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                },
                close = { core.sheets.close("ok") },
            )
        }
    }

    /** 相机权限请求结果 → 完成 camWait（拒绝为 false）。 */
    private val camLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { g ->
        camWait?.complete(g)
        // Cleared so a stale deferred is never completed by a later camera dialog.
        camWait = null
    }

    /** 抽屉是否打开。 */
    private var drawerOpen by mutableStateOf(false)

    /** 账号菜单页状态。 */
    private val menuPages by lazy {
        // Built lazily. The first composition reads tiersOpen for the status-bar tint, so in
        // practice it is created then.
        val p = MenuPages(
            core.api, lifecycleScope, core.sheets,
            MenuDial(this),
            MenuWaTo(this),
        )
        // Opening Tiers also triggers a contest load in the shop controller, so both views fetch
        // together.
        p.onOpenTiers = { core.shop.loadContests() } // 进 Tiers 才拉满注册赛
        p
    }


    /**
     * Order matters here. The permission hook is installed first, then the state collector starts,
     * then the settings hook is set, and the UI is composed last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Suspend hook that Core's shift logic calls. It stores a fresh deferred in permWait,
        // shows the system location dialog and suspends until permLauncher or the state collector
        // completes the deferred.
        core.shift.requestPermission = {
            val w = CompletableDeferred<Boolean>()
            permWait = w
            permLauncher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
            w.await()
        }
        // observe state changes — drives imperative bits
        lifecycleScope.launch {
            // Once the shift state carries an error, a still-pending permission wait is
            // completed with false, so a suspended requestPermission returns instead of hanging.
            val collector = OnCreateStateCollector(this@MainActivity, this)
            // Runs in lifecycleScope, so collection stops when the activity is destroyed. Each
            // state goes to the collector object first, and then the permission-wait check runs.
            core.store.state.collect { st ->
                collector.emit(st)
                // dismiss the permission ask once location resolves
                if ((st.shift as? ShiftState.Off)?.error != null) permWait?.takeIf { !it.isCompleted }?.complete(false)
            }
        }
        // Opens this app's details page in system settings through a package: URI. Failures are
        // swallowed, and the trailing Unit keeps the lambda's return type.
        core.home.openAppSettings = {
            runCatching {
                startActivity(android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:$packageName")))
            }
            Unit
        }
        // Root and the update bar are placed inside the theme and the safety provider, so every
        // screen below can read the theme colours and LocalSafety.
        setContent {
            val dark = core.home.dark
            val st by core.store.state.collectAsState()
            // paint the status-bar zone to match the top chrome (edge-to-edge:
            // you can't inset-pad a background; you paint it to the top edge).
            val route = if (st.boot == BootPhase.APP) st.route else null
            // Kotlin's && binds tighter than ||. The check therefore reads as (ACCOUNT or OFFERS
            // or (in app and drawer or Tiers open)) and not dark. For example, WALLET with the
            // drawer closed is untinted, while WALLET with the drawer open in light mode is
            // tinted. Outside BootPhase.APP, route is null and nothing is tinted.
            val tinted = (route == Route.ACCOUNT || route == Route.OFFERS ||
                route != null && (drawerOpen || menuPages.tiersOpen)) && !dark
            // Branches are tested in order. The lighter menu tint covers the drawer, Tiers and
            // OFFERS. ACCOUNT alone gets the second tint. Dark mode without a tint gets
            // near-black, and everything else gets white.
            val status = when {
                tinted && (drawerOpen || menuPages.tiersOpen || route == Route.OFFERS) ->
                    Color(0xFFF7F2E8)   // menu-top tint
                tinted -> Color(0xFFF1EADC)
                dark -> Color(0xFF0A0A0A)
                else -> Color(0xFFFFFFFF)
            }
            val view = LocalView.current
            // Remembered per status, view and dark, so a new lambda is made only when one of them
            // changes. SideEffect below still re-applies it after every successful composition.
            val reclaim = remember(status, view, dark) { {
                window.statusBarColor = status.toArgb()
                // Light-appearance icons are requested whenever the theme is light, which gives
                // dark icons on the light bars chosen above.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
                Unit
            } }
            SideEffect(reclaim)
            XgoTheme(darkTheme = dark) {
                CompositionLocalProvider(LocalSafety provides core.safety) {
            // The status colour is painted before systemBarsPadding, so it fills the inset strip
            // under the status bar. The theme background is applied after the padding, so it
            // covers only the content area.
            Box(Modifier.fillMaxSize().background(status).systemBarsPadding().background(Xgo.colors.bg)) {
                Root()
                // Drawn after Root inside the same Box, so it overlays every screen, including the
                // login screen and the splash.
                UpdateBar(this)   // persistent non-modal update nudge, overlay
            }
                }
            }
        }
    }

    /**
     * Core learns about visibility at start and stop. onStop reports before calling super.
     */
    override fun onStart() { super.onStart(); core.onVisible(true) }
    override fun onStop() { core.onVisible(false); super.onStop() }

    /**
     * Login is told it is paused and hidden before super.onPause. onResume does the reverse after
     * super, then tries an update check.
     */
    override fun onPause() { core.login.onPause(); core.login.setVisible(false); super.onPause() }
    override fun onResume() {
        super.onResume(); core.login.setVisible(true); core.login.onResume(); checkUpdate()
    }

    /** The top bar's bell: the wallet screen holds the notifications. */
    private fun openNotifications() = core.go(Route.WALLET, null)

    // Offer the non-modal update bar when a newer version_code is announced;
    // checked at most once every 10 minutes.
    private fun checkUpdate() {
        // Example: a resume at 10:00 checks, a resume at 10:05 is 300000 ms later and returns
        // early, and a resume at 10:11 checks again.
        val now = System.currentTimeMillis()
        if (now - lastUpdateCheck < 600_000) return
        // The timestamp is stored before the request runs, so a failed or empty response still
        // waits out the full 10 minutes.
        lastUpdateCheck = now
        lifecycleScope.launch {
            // CheckUpdateInfo(now) runs on the IO dispatcher. A null result ends the check
            // quietly, and the bar stays as it was.
            val j = withContext(Dispatchers.IO, CheckUpdateInfo(now)) ?: return@launch
            // optInt falls back to 0 when version_code is missing or not numeric, so a malformed
            // response never shows the bar. Only codes above 131 pass.
            if (j.optInt("version_code", 0) <= 131) return@launch
            updateName.value = j.optString("version_name")
            // optString returns an empty string for a missing url, and the fixed download page is
            // used in that case. Setting this state makes UpdateBar appear.
            updateUrl.value = j.optString("url").ifEmpty { "https://downloads.example/apps/app.html" }
        }
    }



    /**
     * Returns before drawing anything while no update URL is set. Because it reads the state
     * values, it recomposes when checkUpdate fills them.
     */
    @Composable
    private fun UpdateBar(scope: BoxScope) {
        val url = updateUrl.value ?: return
        // Captures the activity so the click handler can start the browser intent.
        val ctx = this
        val shape = RoundedCornerShape(14.dp)
        // Run inside the caller's BoxScope so align can pin the bar to the top centre of the root
        // Box.
        with(scope) {
        // Modifier order sets the layout. The first padding is an outer margin, shadow,
        // background, border and click area follow, and the last padding is the inner spacing
        // inside the clickable surface.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .fillMaxWidth()
                .shadow(10.dp, shape)
                .background(Color(0xFF111111), shape)
                .border(1.dp, Color(0xFFD4AF37), shape)
                .clickable {
                    // If no app can open the URL, the failure is swallowed and the bar stays on
                    // screen.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The version name is inserted in parentheses only when it is non-empty.
            val nm = updateName.value
            BasicText(
                "🔄 في تحديث جديد${if (nm.isNotEmpty()) " ($nm)" else ""} — اضغط للتحديث",
                style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center),
            )
        }
        }
    }

    /**
     * Shows one screen per boot phase. It collects the store's state on its own, separately from
     * setContent.
     */
    @Composable
    private fun Root() {
        val state by core.store.state.collectAsState()
        // Boot gate: splash until the login-vs-home decision is made.
        when (state.boot) {
            BootPhase.BOOT, BootPhase.RESTORING -> Splash()
            // Both the offline and service-off phases share BootScreen, which gets the phase, the
            // retry countdown and a retry action bound to the session.
            BootPhase.OFFLINE_RETRY, BootPhase.SERVICE_OFF -> BootScreen(
                state.boot,
                state.bootRetryIn,
                RootRetryNow(core.session),
            )
            // Login UI state is collected only while the phase is LOGIN, so login updates do not
            // recompose the other phases.
            BootPhase.LOGIN -> {
                val loginUi by core.login.ui.collectAsState()
                LoginScreen(loginUi, loginActions())
            }
            BootPhase.APP -> App(state)
        }
        // Sheet and toast hosts come after the phase content in every phase, so they draw over
        // whichever screen is showing.
        SheetHost(core.sheets)
        ToastHost(core.toasts)
    }


    /**
     * Main app shell. A one-second clock, an optional top bar, a content area chosen by route, and
     * overlays for navigation, Tiers and the drawer drawn last.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun App(state: State) {
        // Shared clock in milliseconds. The state object itself is passed to offersPagerContent,
        // which reads longValue there and sees each tick.
        val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
        var nowMs by nowState
        // Keyed on Unit, so the loop starts once when App enters composition and is cancelled when
        // the boot phase leaves APP.
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                nowMs = System.currentTimeMillis()
                // Heat ticking is driven by this loop, so it runs only while App is composed.
                core.home.tickHeat()
            }
        }
        // Не гасить экран во время смены.
        (LocalView.current).keepScreenOn = (state.shift is ShiftState.On)
        // Frame data combines the current state with the safety controller's unread count, and the
        // top bar, drawer and banners read it.
        val frame = frameOf(state, core.safety.unread)
        val controller = core.home
        // The offers shown by the pager and the map both come from this single list.
        val list = controller.visibleOffers(state)

        // Пейджер по видимым заказам ленты.
        val pagerState = rememberPagerState { list.size }

        // Перезапускается с каждым тиком часов (ключ — текущее время).
        LaunchedEffect(nowMs) { tickCurrentOffer(controller, list, pagerState) }

        // Лента уже получала данные или завершилась ошибкой.
        val feedLive = state.feed.lastOkAt != null || state.feed.phase == FeedPhase.ERROR

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // топ-бар
                if (state.route != Route.ACCOUNT && state.route != Route.OFFERS) {
                    val safety = core.safety
                    // Bar actions, in order: open the drawer, go to OFFERS, wire SOS to the
                    // dialer, open the notifications (the wallet) and open the safety inbox.
                    TopBar(frame,
                        { drawerOpen = true },
                        { core.go(Route.OFFERS, null) },
                        { core.ride.bindSos(this@MainActivity) },
                        ::openNotifications,
                        SafetyInboxOpenInTopBar(safety),
                    )
                }
                // контент
                when {
                    // Each branch wraps its screen in weight(1f), so the content fills whatever
                    // height the top bar leaves.
                    state.route == Route.RIDE -> {
                        Box(Modifier.weight(1f)) {
                            RideRoute(state, frame, nowMs)
                        }
                    }
                    state.route == Route.WALLET -> {
                        Box(Modifier.weight(1f)) {
                            WalletRoute(state, frame, nowMs)
                        }
                    }
                    state.route == Route.PACKAGES -> {
                        Box(Modifier.weight(1f)) {
                            // Back from Packages returns to OFFERS instead of leaving the
                            // activity.
                            BackHandler { core.go(Route.OFFERS, null) }
                            Column(Modifier.fillMaxSize()) {
                                Banners(FrameText.banners(frame, nowMs), HomeOnBannerInPackages(core.home), Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
                                // The package screen's trailing callback navigates to WALLET.
                                PackagesScreen(state.wallet?.balance, state.packagesOn, core.packages) {
                                    core.go(Route.WALLET, null)
                                }
                            }
                        }
                    }
                    state.route == Route.ACCOUNT -> {
                        Box(Modifier.weight(1f)) {
                            BackHandler { core.go(Route.OFFERS, null) }
                            Column(Modifier.fillMaxSize()) {
                                Banners(FrameText.banners(frame, nowMs), HomeOnBannerInAccount(core.home), Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
                                // The version literal here matches the one given to the drawer and
                                // the about page, so all three must change together.
                                AccountScreen(
                                    driver = state.driver,
                                    isDark = core.home.dark,
                                    soundOn = !state.mute,
                                    vibrateOn = core.home.vibrate,
                                    version = "1.2.0",
                                    scrollToSettings = core.accountToSettings,
                                    actions = AccountActions(
                                        onRides = { core.go(Route.RIDES, null) },
                                        onDocs = DocsOpen(core.docs),
                                        onTheme = HomeSetTheme(core.home),
                                        onSound = HomeToggleMute(core.home),
                                        onVibrate = HomeToggleVibrate(core.home),
                                        onLogout = CoreConfirmLogout(core),
                                    ),
                                    balance = state.wallet?.balance,
                                    images = core.profileImages,
                                    onPhotoClick = { photoPicker.launch("image/*") },
                                    photoBusy = core.photo.busy,
                                    onBack = { core.go(Route.OFFERS, null) },
                                )
                            }
                        }
                    }
                    // The rides screen's trailing callback also leads to WALLET.
                    state.route == Route.RIDES -> {
                        Box(Modifier.weight(1f)) {
                            BackHandler { core.go(Route.OFFERS, null) }
                            Column(Modifier.fillMaxSize()) {
                                Banners(FrameText.banners(frame, nowMs), HomeOnBannerInRides(core.home), Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
                                // Receives the v2Server flag from state along with the rides
                                // controller.
                                RidesScreen(state.v2Server, core.rides) { core.go(Route.WALLET, null) }
                            }
                        }
                    }
                    else -> {
                        Box(Modifier.weight(1f)) {
                            // The follow flag is taken from the map controller and overrides the
                            // one in the UI snapshot.
                            val homeUi = controller.ui.copy(
                                follow = controller.map.follow,
                            )
                            val safety = core.safety
                            // Arguments are named, so each lambda lands in its own HomeActions
                            // slot whatever the constructor's order.
                            val homeActions = HomeActions(
                                onHeat = HomeToggleHeat(controller),
                                onLocate = HomeLocate(controller),
                                onShift = HomeShiftClick(controller),
                                onFix = HomeFix(controller),
                                onActive = { state.feed.active?.let { core.go(Route.RIDE, it.id) } },
                                onWallet = { core.go(Route.WALLET, null) },
                                onBanner = HomeOnBannerInOffers(controller),
                                onMenu = { drawerOpen = true },
                                onInbox = SafetyInboxOpenInOffers(safety),
                                onFilter = HomeOpenFilter(controller),
                                onRadar = HomeToggleRadar(controller),
                                onTheme = HomeToggleTheme(controller),
                                onFollow = HomeToggleFollow(controller),
                                onCalendar = { core.go(Route.RIDES, null) },
                            )
                            // Banners are rebuilt from the frame on every clock tick, so
                            // time-based banner text stays current.
                            val banners = FrameText.banners(frame, nowMs)
                            val slides = list.isNotEmpty()
                            // The pager and the map are passed as lambdas, so HomeScreen decides
                            // where they sit. offersPresent tells it whether the visible list has
                            // any offers.
                            HomeScreen(
                                state = state, ui = homeUi, actions = homeActions,
                                frame = frame, banners = banners, nowMs = nowMs,
                                offersPresent = slides, pageContent = { offersPagerContent(state, list, controller, this@MainActivity, pagerState, nowState) },
                                overlay = { mapContent(feedLive, controller, list, state, pagerState, this) },
                            )
                        }
                    }
                }
            }
            // Навигация поверх экрана поездки.
            if (state.route == Route.RIDE && core.ride.navOn) {
                // Drawn after the Column, so it covers the ride screen and its top bar. It is
                // shown only while the route is RIDE and navigation is on.
                NavOverlay(state)
            }
            // Страница «Уровни».
            if (menuPages.tiersOpen) {
                // The refresh action reloads both the tiers and the contests. The close action is
                // a MenuPages helper.
                TiersScreen(menuPages.tiers, MenuPagesCloseTiers(menuPages), {
                    menuPages.refreshTiers()
                    core.shop.loadContests()
                }, core.shop.contests)
            }
            // drawer
            if (drawerOpen) {
                // Each drawer action closes the drawer first. onChoice leaves the closing to
                // onMenuSelected.
                Drawer(frame, "1.2.0",
                    onChoice = { onMenuSelected(this@MainActivity, state, this@MainActivity, it) },
                    onLogout = { drawerOpen = false; core.confirmLogout() },
                    onDismiss = { drawerOpen = false },
                    onMyQr = { drawerOpen = false; core.safety.openMyQr() },
                    photos = core.profileImages,
                    onQrLogin = { drawerOpen = false; openScanner() },
                )
            }
        }
    }


    /**
     * Reads now.longValue here instead of receiving a Long, so only this content recomposes on
     * each clock tick. Accept, decline and buzz are bound to the home controller and the alerts.
     */
    @Composable
    private fun offersPagerContent(
        s: State,
        list: List<Offer>,
        c: HomeController,
        activity: MainActivity,
        pager: PagerState,
        now: MutableLongState,
    ) {
        OffersPager(
            s,
            list,
            now.longValue,
            c.cardErr,
            c.resetSeq,
            OfferActions(
                HomeAcceptOffer(c),
                HomeOpenDecline(c),
                AlertsBuzz(activity.core.alerts),
            ),
            pager,
        )
    }

    /**
     * Draws the offers map only once the feed is live. It highlights the offer on the pager's
     * current page, or nothing when the list is empty.
     */
    @Composable
    private fun mapContent(
        showMap: Boolean,
        c: HomeController,
        list: List<Offer>,
        s: State,
        pager: PagerState,
        scope: BoxScope,
    ) {
        if (showMap) {
            // Keyed on Unit, so hookMapReady runs once per time the map enters composition. It is
            // cancelled when showMap turns false and restarts when it turns true again.
            LaunchedEffect(Unit) {
                hookMapReady(c)
            }
            // Falls back to the controller's look position while no own position is known
            OffersMapView(
                c.map,
                c.dark,
                list,
                s.pos ?: c.lookPos,
                s.shift is ShiftState.On,
                c.ui.radarOn,
                c.ui.pinsOn,
                list.getOrNull(pager.currentPage),
            )
        }
    }

    /**
     * Closes the drawer and then acts on the menu key. An unknown key, or "ride" with no active
     * ride, only closes the drawer.
     */
    private fun onMenuSelected(
        activity: MainActivity,
        s: State,
        host: MainActivity,
        k: String,
    ) {
        host.drawerOpen = false
        when (k) {
            "account", "settings" -> {
                // Both keys open ACCOUNT. The flag is true only for "settings", and the account
                // screen uses it to scroll to its settings.
                activity.core.accountToSettings = (k == "settings")
                activity.core.go(Route.ACCOUNT, null)
            }
            "offers" -> activity.core.go(Route.OFFERS, null)
            "ride" ->
                s.feed.active?.let { a ->
                    activity.core.go(Route.RIDE, a.id)
                }
            "wallet" -> activity.core.go(Route.WALLET, null)
            "packages" -> activity.core.go(Route.PACKAGES, null)
            "tiers" -> activity.menuPages.openTiers()
            "rides" -> activity.core.go(Route.RIDES, null)
            "docs" -> activity.core.docs.open()
            "contact" -> activity.menuPages.openContact()
            "about" -> activity.menuPages.openAbout("1.2.0")
        }
    }


    /** Ride screen: banners on top, then the ride card with its map and action callbacks. */
    @Composable
    private fun RideRoute(s: State, frame: FrameState, now: Long) {
        // Ride screen. The controller's fields are read into a RideView on each recomposition, and
        // its actions go to the ride and home controllers.
        val ctl = core.ride
        BackHandler { core.go(Route.OFFERS, null) }
        // Re-run on every position fix and clock tick.
        LaunchedEffect(s.pos, now, block = RideRouteOnPos(ctl))
        // Read once per composition. The rating, receipt, done-back and map below all use this
        // same snapshot.
        val trip = ctl.data
        Column(modifier = Modifier.fillMaxSize()) {
            // The tap handler is remembered per core.home, so Banners keeps the same callback
            // across recompositions.
            Banners(
                items = FrameText.banners(frame, now),
                onTap = remember(core.home) { RideRouteOnBanner(core.home) },
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
            )
            // The trailing lambda is the map slot of the ride card.
            RideScreen(
                state = s,
                ride = RideView(
                    id = ctl.shownId,
                    data = trip,
                    error = ctl.error,
                    approach = ctl.approach,
                    busy = ctl.busy,
                    msg = ctl.msg,
                    hasStart = ctl.hasStart(),
                    noGps = RideLogic.noGpsVisible(
                        s.features?.doneWithoutGps,
                        ctl.rejected,
                        ctl.gpsFailSince,
                        now,
                        ctl.capReached(),
                    ),
                    dist = ctl.distText(),
                    receipt = trip?.let { ctl.storedReceipt(it.id) },
                    slideReset = core.home.resetSeq,
                    rating = trip?.takeIf { it.status == "DONE" }
                        ?.let { ctl.rating(it.id) },
                ),
                actions = RideActions(
                    onBack = { core.go(Route.OFFERS, null) },
                    onRetry = { ctl.shownId?.let { id -> ctl.load(id) } },
                    onPrimary = RideRoutePrimary(ctl),
                    onCall = { number ->
                        try {
                            // Any leading plus sign is removed and then one is put back. For
                            // example, both "+123" and "123" dial tel:+123. Any failure to start
                            // the dialer is ignored.
                            startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${number.removePrefix("+")}")),
                            )
                        } catch (_: Throwable) {
                        }
                    },
                    onNav = { ctl.setNav(true) },
                    onDoneAny = RideRouteAskDone(ctl),
                    onNoGps = RideRouteAskNoGps(ctl),
                    onCancel = RideRouteAskCancel(ctl),
                    onAccept = RideRouteAcceptOffer(core.home),
                    onDecline = RideRouteOpenDecline(core.home),
                    onDoneBack = {
                        if (trip != null) {
                            // The rating is sent and the stored receipt cleared before returning
                            // to OFFERS. This is skipped when there is no trip.
                            ctl.sendRating(trip.id)
                            ctl.clearReceipt(trip.id)
                        }
                        core.go(Route.OFFERS, null)
                    },
                    onSos = { ctl.bindSos(this@MainActivity) },
                ),
            ) {
                // Hidden while navigation is on, because NavOverlay then shows its own RideMapView
                // over this screen.
                if (trip != null && !ctl.navOn) {
                    RideMapView(
                        ctl = core.rideMap,
                        themeDark = core.home.dark,
                        d = RideMapData(
                            pickup = trip.pickup,
                            dest = trip.dest,
                            route = trip.routePoints,
                            approach = ctl.approach?.points ?: trip.approachPoints,
                            me = s.pos?.let { LatLng(it.lat, it.lng) },
                            shiftOn = s.shift is ShiftState.On,
                        ),
                    )
                }
            }
        }
    }

    /** Wire the ride controller's SOS action to the platform dialer. */
    private fun RideController.bindSos(activity: MainActivity) {
        // Gives the controller's SOS a handler that dials the number as given, without the plus
        // handling that onCall uses. Dialer failures are swallowed.
        openSos { number ->
            runCatching { activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))) }
            Unit
        }
    }

    /**
     * Wallet screen. State and wallet-controller fields are packed into WalletView, and the
     * actions route to the wallet controller, the scanner, Packages and Tiers.
     */
    @Composable
    private fun WalletRoute(s: State, fs: FrameState, nowMs: Long) {
        val w = core.wallet
        BackHandler { core.go(Route.OFFERS, null) }
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            Banners(
                items = FrameText.banners(fs, nowMs),
                onTap = WalletRouteOnBanner(core.home),
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
            )
            WalletScreen(
                WalletView(
                    wallet = s.wallet,
                    stats = w.stats,
                    weeks = w.weeks,
                    weekLabel = WalletRouteWeekLabel(w),
                    chartOn = w.chartOn,
                    hasMore = w.hasMore,
                    loadingTx = w.loadingTx,
                    txErr = w.txErr,
                    transfersOn = w.transfersOn,
                    xfer = w.xfer,
                    bonusPct = s.topupBonusPct,
                    topupOn = s.features?.topup != false,
                    shopOn = core.shop.shopEnabled ?: s.features?.shopTopup == true,
                    shopItems = core.shop.topups,
                    contests = core.shop.contests,
                ),
                WalletActions(
                    onTopup = WalletRouteOpenTopup(this@MainActivity),
                    onPackages = { core.go(Route.PACKAGES, null) },
                    onReadAll = WalletRouteReadAll(w),
                    onRead = WalletRouteReadOne(w),
                    onChart = WalletRouteToggleChart(w),
                    onMore = WalletRouteMore(w),
                    onPhone = { v -> w.onXferInput(phone = v) },
                    onAmount = { v -> w.onXferInput(amount = v) },
                    onPreview = WalletRoutePreview(w),
                    onSend = WalletRouteSubmit(w),
                    onCancel = WalletRouteCancelXfer(w),
                    onShopScan = { openScanner(true) },
                    onContests = { menuPages.openTiers() },
                )
            )
        }
        // Refresh shop top-ups and contests once on entry.
        LaunchedEffect(Unit) { core.shop.refresh() }
    }


    // ═════════════════ الحارس — الباركود والماسح ═════════════════

    private fun openShop(raw: String) {
        // The raw code is recorded before the sheet opens, so the sheet body shows the scanned
        // shop from the start. Amount and send actions go to the shop controller.
        core.shop.scanned(raw)
        lifecycleScope.launch {
            core.sheets.open(SheetSpec(
                id = "shop-sheet", title = "شحن من محل",
                body = { ShopSheetBody(core.shop.sheet, OpenShopOnAmount(core.shop), OpenShopSend(core.shop)) },
                buttons = listOf(SheetBtn("سكّر", BtnStyle.SECONDARY, "close")),
            ))
        }
    }

    /**
     * Prepares the topup state and then opens the topup sheet. Closing the sheet is left to its
     * button or to the PDF upload's close callback.
     */
    fun openTopup() {
        val w = core.wallet
        w.openTopup()
        lifecycleScope.launch {
            core.sheets.open(SheetSpec(
                id = "topup-sheet", title = "اشحن رصيد",
                body = {
                    TopupBody(w.topup,
                        copy = { w.topup.code?.let {
                            (getSystemService(ClipboardManager::class.java))
                                .setPrimaryClip(ClipData.newPlainText("sham", it))
                            // Copying happens only when a topup code exists. copied() is called
                            // after the clipboard is set.
                            w.copied() } },
                        shamQr = OpenTopupShamQr(w),
                        pdf = { pdfPicker.launch("application/pdf") })
                },
                buttons = listOf(SheetBtn("تمام", BtnStyle.SECONDARY, "ok")),
            ))
        }
    }

    // الماسح: يطلب الكاميرا أول مرة، فيفتح كرت الماسح؛ باركود المحل يفتح شيت الشحن، غيره يُفحص كود زبون
    fun openScanner(shopOnly: Boolean = false) {
        // If the camera is not yet granted, it registers camWait, shows the dialog and suspends
        // until camLauncher answers. The grant result goes to ScannerBody either way.
        lifecycleScope.launch {
            val granted = if (checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) true
            else CompletableDeferred<Boolean>().also { camWait = it }
                    .also { camLauncher.launch(Manifest.permission.CAMERA) }.await()
            // Set by the scanner callback. It is read only after sheets.open returns, so this flow
            // relies on open returning once the sheet has closed.
            var got: String? = null
            core.sheets.open(SheetSpec(
                id = "scan-sheet",
                title = if (shopOnly) "امسح باركود المحل" else "امسح كود الزبون",
                body = {
                    ScannerBody(granted, shopOnly) { code ->
                        got = code
                        // Closes with "hit" straight after storing the code, so the branch below
                        // sees it.
                        core.sheets.close("hit")
                    }
                },
                buttons = listOf(SheetBtn("سكّر", BtnStyle.SECONDARY, "close")),
            ))
            // Only the part matched by SHOP_RE goes to openShop. A code with no match is sent
            // whole to customer verification, whatever shopOnly was.
            got?.let { code ->
                val shopRef = ShopContests.SHOP_RE.find(code)?.value
                if (shopRef != null) openShop(shopRef)
                else core.safety.verifyCustomer(code)
            }
        }
    }


    /** Full-screen navigation view over the active ride; closes on back. */
    @Composable
    private fun NavOverlay(s: State) {
        // Draws nothing while the ride has no data. Back turns navigation off instead of leaving
        // the route.
        val ride = core.ride
        val data = ride.data ?: return
        BackHandler { ride.setNav(false) }
        // A local copy of the voice setting, refreshed from core after each toggle so the button
        // shows the new value.
        var voiceOn by remember { mutableStateOf(core.voiceOn()) }
        val dist = ride.distText()
        // ETA suffix in whole minutes, at least 1.
        val eta = ride.approach?.seconds?.let { " · " + Math.max(1, Math.round(it / 60).toInt()) + " د" } ?: ""
        // A dash as the distance text means no distance yet, and a waiting label is shown instead.
        val label = if (dist.first == "—") "عم نحسب…" else dist.first + eta
        NavScreen(
            label,
            voiceOn,
            ride.navBanner,
            { ride.setNav(false) },
            {
                core.toggleVoice()
                voiceOn = core.voiceOn()
            },
            {
                // navUrl may return null for this status and these points, and the button then
                // does nothing.
                val url = RideLogic.navUrl(data.status, data.pickup, data.dest)
                if (url != null) {
                    openMaps(url)
                }
            },
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The map height is recorded on each layout pass, so Core always holds the latest
                // maximum height in pixels.
                core.navMapHeightPx = constraints.maxHeight
                RideMapView(
                    core.rideMap,
                    core.home.dark,
                    RideMapData(
                        data.pickup,
                        data.dest,
                        data.routePoints,
                        ride.approach?.points ?: data.approachPoints,
                        s.pos?.let { LatLng(it.lat, it.lng) },
                        s.shift is ShiftState.On,
                    ),
                )
            }
        }
    }

    /** Opens the URL in Google Maps, falling back to any app that can view it. */
    private fun openMaps(url: String) {
        // The maps package is tried first. If it cannot be started, the URL is opened with any
        // viewer, and a second failure is ignored.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.apps.maps")
        runCatching { startActivity(intent) }.onFailure {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    /**
     * Builds a fresh set of login callbacks on each Root recomposition in the LOGIN phase. Most
     * are bound to the login controller, and the share, copy and WhatsApp ones use the inbound
     * data.
     */
    private fun loginActions(): LoginActions {
        val login = core.login
        return LoginActions(
            onPhone = LoginActionsPhoneInput(login),
            onSend = LoginActionsSendCode(login),
            onWaGo = { openWa(null) },
            onWaApp = { openWa("com.whatsapp") },
            onWaBiz = { openWa("com.whatsapp.w4b") },
            onShare = {
                val ib = inbound()
                if (ib != null) {
                    // Sharing goes ahead only when inbound data exists, and the chooser has no
                    // title.
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, LoginText.shareText(ib))
                    startActivity(Intent.createChooser(send, null))
                }
            },
            onOtp = LoginActionsOtpInput(login),
            onVerify = LoginActionsVerify(login),
            onResend = LoginActionsResend(login),
            onCopy = {
                val ib = inbound()
                if (ib != null) {
                    // The inbound text is copied and then the login controller is notified.
                    // Nothing happens without inbound data.
                    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("wa", ib.text))
                    login.copied()
                }
            },
            onSendMe = { login.sendFallback(false) },
            onChange = LoginActionsReset(login),
            onFallbackInput = LoginActionsFallbackInput(login),
            onFallbackGo = LoginFallbackVerify(login),
            onToggleManual = LoginToggleManual(login),
        )
    }

    /**
     * Keeps only digits and plus signs, for example "+1 (555) 010" becomes tel:+1555010. Any
     * failure to start the dialer is swallowed.
     */
    fun dial(n: String) {
        runCatching {
            val digits = n.filter { it.isDigit() || it == '+' }
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))
        }
    }

    /**
     * The first part of the normalized phone is used when normalization succeeds. Otherwise all
     * non-digits are removed, including any plus sign.
     */
    fun waTo(n: String) {
        val number = Fmt.normalizePhone(n)?.first ?: n.filter { it.isDigit() }
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number"))) }
    }

    /**
     * Read directly from the current login UI value, so the result is whatever inbound data the
     * login screen holds at call time.
     */
    private fun inbound(): Inbound? = core.login.ui.value.inbound

    /** Opens the inbound WhatsApp link, optionally in a given WhatsApp package; falls back to the plain link. */
    private fun openWa(pkg: String?) {
        // Does nothing when there is no inbound data. The fallback drops the package and opens
        // ib.link instead of the URI built by waUri.
        val ib = inbound() ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(LoginRules.waUri(ib)))
        pkg?.let { intent.setPackage(it) }
        runCatching { startActivity(intent) }.onFailure {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ib.link))) }
        }
    }
}
