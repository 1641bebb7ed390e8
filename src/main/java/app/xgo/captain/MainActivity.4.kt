package app.xgo.captain

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import app.xgo.captain.account.AccountActions
import app.xgo.captain.account.AccountScreen
import app.xgo.captain.account.TiersScreen
import app.xgo.captain.core.FeedPhase
import app.xgo.captain.core.ShiftState
import app.xgo.captain.core.State
import app.xgo.captain.frame.Banners
import app.xgo.captain.frame.Drawer
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.Route
import app.xgo.captain.frame.TopBar
import app.xgo.captain.home.HomeActions
import app.xgo.captain.home.HomeScreen
import app.xgo.captain.home.frameOf
import app.xgo.captain.packages.PackagesScreen
import app.xgo.captain.rides.RidesScreen
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Registered in a property initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private val photoPicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // The uri is null when the picker is cancelled, and then nothing is uploaded.
                core.uploadPhotoUri(uri)
            }
        }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun App(state: State) {
        // Wall-clock time for banners and route screens. It updates once a second, so anything
        // keyed on it recomposes or restarts at that rate.
        var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Keyed on Unit, so this loop starts once when App enters composition and is cancelled
        // when App leaves it. tickHeat therefore runs about once a second while the UI is shown.
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                nowMs = System.currentTimeMillis()
                core.home.tickHeat()
            }
        }
        // Не гасить экран во время смены.
        (LocalView.current).keepScreenOn = (state.shift is ShiftState.On)
        // Computed once per recomposition and shared by the top bar, banners, home screen and
        // drawer, so they all show the same values.
        val frame = frameOf(state, core.safety.unread)
        val controller = core.home
        // The same list sizes the pager and feeds the pages and overlay, so a page index always
        // refers to an entry of this list.
        val list = controller.visibleOffers(state)

        // Пейджер по видимым заказам ленты.
        val pagerState = rememberPagerState { list.size }

        // Перезапускается с каждым тиком часов (ключ — текущее время).
        LaunchedEffect(nowMs) { controller.appEffect(list, pagerState) }

        // Лента уже получала данные или завершилась ошибкой.
        val feedLive = state.feed.lastOkAt != null || state.feed.phase == FeedPhase.ERROR

        // Later children of this Box draw on top. The ride navigation overlay, the tiers page and
        // the drawer follow the Column in that order, so the drawer covers everything else.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // топ-бар
                if (state.route != Route.ACCOUNT && state.route != Route.OFFERS) {
                    // The top bar is not drawn on the account screen or on the offers screen.
                    val safety = core.safety
                    TopBar(frame,
                        { setDrawerOpen(true) },
                        { core.go(Route.OFFERS, null) },
                        safety::sos,
                        ::openNotifications,
                        safety::openInbox,
                    )
                }
                // контент
                when {
                    state.route == Route.RIDE -> {
                        // weight(1f) gives the content whatever height the top bar leaves in the
                        // Column.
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
                            // Back returns to the offers screen instead of finishing the activity.
                            // The account and rides screens do the same.
                            BackHandler { core.go(Route.OFFERS, null) }
                            Column(Modifier.fillMaxSize()) {
                                Banners(FrameText.banners(frame, nowMs), core.home::onBanner, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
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
                                Banners(FrameText.banners(frame, nowMs), core.home::onBanner, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
                                AccountScreen(
                                    driver = state.driver,
                                    dark = core.home.dark,
                                    sound = !state.mute,
                                    vibration = core.home.vibrate,
                                    version = "1.2.0",
                                    settings = core.accountToSettings,
                                    actions = AccountActions(
                                        onRides = { core.go(Route.RIDES, null) },
                                        onDocs = core.docs::open,
                                        onDark = core.home::changeDark,
                                        onSound = core.home::toggleSound,
                                        onVibration = core.home::toggleVibrate,
                                        onLogout = core::confirmLogout,
                                    ),
                                    walletBalance = state.wallet?.balance,
                                    photos = core.profileImages,
                                    onAddPhoto = { photoPicker.launch("image/*") },
                                    photoBusy = core.photo.busy,
                                    onBack = { core.go(Route.OFFERS, null) },
                                )
                            }
                        }
                    }
                    state.route == Route.RIDES -> {
                        Box(Modifier.weight(1f)) {
                            BackHandler { core.go(Route.OFFERS, null) }
                            Column(Modifier.fillMaxSize()) {
                                Banners(FrameText.banners(frame, nowMs), core.home::onBanner, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
                                RidesScreen(state.v2Server, core.rides) { core.go(Route.WALLET, null) }
                            }
                        }
                    }
                    else -> {
                        // OFFERS and every route not matched above show the home screen.
                        Box(Modifier.weight(1f)) {
                            // The follow flag is taken from the map controller, so the screen
                            // reflects the map's current state rather than a stale copy in ui.
                            val homeUi = controller.ui.copy(
                                follow = controller.map.follow,
                            )
                            val safety = core.safety
                            // Arguments are positional, so their order must match the HomeActions
                            // constructor. Swapping two lambdas of the same type would still
                            // compile but wire the wrong buttons.
                            val homeActions = HomeActions(
                                controller::toggleShift,
                                controller::recenter,
                                controller::acceptOffer,
                                controller::skipOffer,
                                { state.feed.active?.let { core.go(Route.RIDE, it.id) } },
                                { core.go(Route.WALLET, null) },
                                controller::setFilter,
                                { setDrawerOpen(true) },
                                safety::sos,
                                controller::toggleHeat,
                                controller::toggleMute,
                                controller::zoomIn,
                                controller::zoomOut,
                                { core.go(Route.RIDES, null) },
                            )
                            val banners = FrameText.banners(frame, nowMs)
                            // When there are no visible offers, HomeScreen is told no slides are
                            // present.
                            val slides = list.isNotEmpty()
                            HomeScreen(
                                state = state, ui = homeUi, actions = homeActions,
                                frame = frame, banners = banners, nowMs = nowMs,
                                offersPresent = slides, pageContent = { homePages(state, list, controller, pagerState, nowMs) },
                                overlay = { homeOverlay(feedLive, controller, list, state, pagerState) },
                            )
                        }
                    }
                }
            }
            // Навигация поверх экрана поездки.
            if (state.route == Route.RIDE && core.ride.navOn) {
                NavOverlay(state)
            }
            // Страница «Уровни».
            if (menuPages.tiersOpen) {
                // Refreshing reloads both the tiers and the contest list.
                TiersScreen(menuPages.tiers, menuPages::closeTiers, {
                    menuPages.refreshTiers()
                    core.shop.loadContests()
                }, core.shop.contests)
            }
            // drawer
            if (isDrawerOpen()) {
                // The version string must match the one passed to AccountScreen. Every action
                // except onChoice and onDismiss closes the drawer before running its own step.
                Drawer(frame, "1.2.0",
                    onChoice = { drawerChoice(state, it) },
                    onLogout = { setDrawerOpen(false); core.confirmLogout() },
                    onDismiss = { setDrawerOpen(false) },
                    onMyQr = { setDrawerOpen(false); core.safety.openMyQr() },
                    photos = core.profileImages,
                    onQrLogin = { setDrawerOpen(false); openScanner() },
                )
            }
        }
    }

}
