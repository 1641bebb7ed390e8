package app.xgo.captain.frame

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.xgo.captain.R
import app.xgo.captain.account.ProfileImages
import app.xgo.captain.account.rememberImage
import app.xgo.captain.format.Fmt
import app.xgo.captain.theme.Dimen
import app.xgo.captain.theme.DotTone
import app.xgo.captain.theme.FontSize
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

// The frame around the screens: banners, the top bar and the side drawer. Texts come from FrameText.

private val BANNER_ICON = mapOf(
    "clock" to R.drawable.ic_clock, "refresh" to R.drawable.ic_refresh, "gps" to R.drawable.ic_pin,
    "lock" to R.drawable.ic_id, "info" to R.drawable.ic_bell, "warning" to R.drawable.ic_bell,
    "offline" to R.drawable.ic_refresh,
)

/** The frame banners in order; a banner with an action is tappable and hands itself to [onTap]. */
@Composable
fun Banners(items: List<BannerDef>, onTap: (BannerDef) -> Unit, modifier: Modifier = Modifier) {
    if (items.isEmpty()) return
    val c = Xgo.colors
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Dimen.s2)) {
        items.forEach { b ->
            val (fg, bg) = when (b.tone) {
                BannerTone.WARN -> c.warn to c.warnSoft
                BannerTone.DANGER -> c.danger to c.dangerSoft
                BannerTone.INFO -> c.info to c.infoSoft
            }
            Row(
                Modifier.fillMaxWidth().background(bg, RoundedCornerShape(Dimen.rMd))
                    .clickable(enabled = b.action != null) { onTap(b) }
                    .padding(horizontal = Dimen.s3, vertical = Dimen.s2),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimen.s2),
            ) {
                BANNER_ICON[b.icon]?.let { XIcon(it, fg, 18.dp) }
                Text(b.text, Modifier.weight(1f), color = c.ink, fontSize = FontSize.sm, fontWeight = FontWeight.Bold)
                b.action?.let { Text(it, color = fg, fontSize = FontSize.sm, fontWeight = FontWeight.ExtraBold) }
            }
        }
    }
}

@Composable
private fun BarButton(label: String, onClick: () -> Unit, icon: Int? = null, count: Int = 0, dot: Boolean = false, fg: Color = Xgo.colors.ink) {
    Box(Modifier.size(Dimen.tapCap).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (icon != null) XIconWord(icon, label, fg) else Text(label, color = fg, fontSize = FontSize.lg, fontWeight = FontWeight.ExtraBold)
        if (count > 0 || dot) {
            Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(if (count > 0) 18.dp else 10.dp).background(DotTone.menuDot, CircleShape),
                contentAlignment = Alignment.Center) {
                if (count > 0) Text(Fmt.num(count), color = Color.White, fontSize = FontSize.xs, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Top bar: menu (with its dot), the screen title (tap goes home), SOS, wallet notifications, inbox. */
@Composable
fun TopBar(frame: FrameState, onMenu: () -> Unit, onHome: () -> Unit, onSos: () -> Unit, onNotifications: () -> Unit, onInbox: () -> Unit) {
    val c = Xgo.colors
    Row(
        Modifier.fillMaxWidth().height(Dimen.tbH).background(c.surface).padding(horizontal = Dimen.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton("☰", onMenu, dot = FrameText.menuDot(frame))
        Text(FrameText.title(frame), Modifier.weight(1f).clickable(onClick = onHome).padding(horizontal = Dimen.s2),
            color = c.ink, fontSize = FontSize.lg, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        if (frame.activeRideId != null) BarButton("SOS", onSos, fg = c.danger)
        BarButton("حسابي", onNotifications, icon = R.drawable.ic_wallet_fill, count = frame.unread)
        BarButton("الرسائل", onInbox, icon = R.drawable.ic_bell, count = frame.inboxUnread)
    }
}

private val DRAWER_ITEMS = listOf(
    NavItem("account", R.drawable.ic_account, "حسابي الشخصي"),
    NavItem("settings", R.drawable.ic_palette, "الإعدادات"),
    NavItem("offers", R.drawable.ic_car_fill, "الطلبات"),
    NavItem("ride", R.drawable.ic_ride, "مشواري الحالي"),
    NavItem("wallet", R.drawable.ic_wallet_fill, "المحفظة"),
    NavItem("packages", R.drawable.ic_coupon, "شحن رحلات"),
    NavItem("tiers", R.drawable.ic_trophy, "المستويات والمسابقات"),
    NavItem("rides", R.drawable.ic_calendar, "رحلاتي"),
    NavItem("docs", R.drawable.ic_id, "وثائقي"),
    NavItem("contact", R.drawable.ic_call, "تواصل معنا"),
    NavItem("about", R.drawable.ic_agency, "حولنا"),
)

/** The side drawer: the driver block, the menu entries (by key), my QR, QR scan and logout. */
@Composable
fun Drawer(
    frame: FrameState,
    version: String,
    onChoice: (String) -> Unit,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
    onMyQr: () -> Unit,
    photos: ProfileImages,
    onQrLogin: () -> Unit,
) {
    val c = Xgo.colors
    BackHandler(onBack = onDismiss)
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxHeight().width(300.dp).background(c.surface).verticalScroll(rememberScrollState()).padding(Dimen.s4),
            verticalArrangement = Arrangement.spacedBy(Dimen.s1)) {
            val d = frame.driver
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimen.s3),
                modifier = Modifier.padding(bottom = Dimen.s3)) {
                val photo = rememberImage(d?.photoUrl, photos)
                Box(Modifier.size(52.dp).clip(CircleShape).background(c.brand), contentAlignment = Alignment.Center) {
                    photo?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        ?: Text(FrameText.avatarLetter(d), color = c.onBrand, fontSize = FontSize.xl, fontWeight = FontWeight.ExtraBold)
                }
                Column {
                    Text(d?.name ?: "", color = c.ink, fontSize = FontSize.lg, fontWeight = FontWeight.ExtraBold)
                    Text(FrameText.carLine(d), color = c.ink2, fontSize = FontSize.sm)
                    d?.tierName?.let { Text(it, color = d.tierColor?.let(::tierColor) ?: c.brand, fontSize = FontSize.sm, fontWeight = FontWeight.Bold) }
                }
            }
            DRAWER_ITEMS.filter { it.key != "ride" || frame.activeRideId != null }.forEach { item ->
                val dot = item.key == "ride" && FrameText.menuDot(frame) || item.key == "wallet" && frame.unread > 0
                DrawerRow(item.icon, item.label, dot) { onChoice(item.key) }
            }
            DrawerRow(R.drawable.ic_badge, "كود QR تبعي", false, onClick = onMyQr)
            DrawerRow(R.drawable.ic_camera, "امسح كود", false, onClick = onQrLogin)
            DrawerRow(R.drawable.ic_logout, "اطلع من الحساب", false, c.danger, onLogout)
            Spacer(Modifier.height(Dimen.s4))
            Text(FrameText.versionLine(version), color = c.ink2, fontSize = FontSize.xs)
        }
        Box(Modifier.fillMaxSize().background(c.scrim).clickable(onClick = onDismiss))
    }
}

@Composable
private fun DrawerRow(icon: Int, label: String, dot: Boolean, fg: Color = Xgo.colors.ink, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimen.rMd)).clickable(onClick = onClick).padding(vertical = Dimen.s3, horizontal = Dimen.s2),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimen.s3)) {
        XIcon(icon, fg, 20.dp)
        Text(label, Modifier.weight(1f), color = fg, fontSize = FontSize.md, fontWeight = FontWeight.Bold)
        if (dot) Box(Modifier.size(8.dp).background(DotTone.menuDot, CircleShape))
    }
}
