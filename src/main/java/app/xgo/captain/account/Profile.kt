/*
 * Builds the driver profile header in Jetpack Compose: a cover image with the avatar, name, chips
 * and three stat cards laid over it, followed by sections of information cards. ProfileHeader
 * reads the Driver, its profile and the balance, and passes the pieces to private building blocks
 * for the cover, stat card, chip, section title, info row and service card. Every image URL goes
 * through rememberImage, which starts from the ProfileImages cache and loads over the network only
 * on a miss. Each composable calls soft() itself to get a palette that follows the current light
 * or dark theme, and tones() supplies icon colours by key. No state is shared between the helpers
 * beyond the ProfileImages instance handed down to them.
 */
package app.xgo.captain.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.core.Driver
import app.xgo.captain.core.ServiceType
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.frame.XIconWord
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

import java.util.Locale

/** Loads [url] through [images], starting from the cached bitmap when there is one. */
@Composable
internal fun rememberImage(url: String?, images: ProfileImages): ImageBitmap? = key(url) {
    // While a cache miss is loading in the producer coroutine, the value stays null, so callers
    // draw their fallback until load returns the bitmap.
    produceState(url?.let { images.cached(it) }, url) {
        // The initial value is the cached bitmap, so a cache hit never triggers a network load.
        // key(url) gives each url a state of its own, so a new url starts from its own cache
        // entry rather than the last url's image. A null url stays null.
        if (url != null && value == null) value = images.load(url)
    }.value
}

/**
 * Returns the page palette for the current theme, rebuilt on every call from Xgo.colors.isDark.
 * The eleven colours are passed by position, so both branches must keep the same order as the Soft
 * constructor parameters.
 */
@Composable
fun soft(): Soft {
    val dark = Xgo.colors.isDark
    return if (dark) Soft(
        Color(0xFF0B0C0E), Color(0xFFEEF1F4), Color(0xFF8E98A3), Color(0xCC16181B),
        Color(0xFF23272C), Color(0xE61B1E22),
        Color(0xFF6FA8E0), Color(0xFF2F5563), Color(0xFF173039),
        Color(0xFF7CC3DA), Color(0xFF1B1E22),
    ) else Soft(
        Color(0xFFF7F2E8), Color(0xFF1A2233), Color(0xFF6B6455), Color(0xFFFFFFFF),
        Color(0xFFEFE7D6), Color(0xF2FFFFFF),
        Color(0xFFB8862B), Color(0xFFE9C46A), Color(0xFFFFF1CC),
        Color(0xFF8A6410), Color(0xFFF1EADC),
    )
}

/**
 * Maps a tone key to an icon colour pair. Callers use getValue, which throws for an unknown key,
 * so the keys written at call sites must match these four exactly.
 */
@Composable
private fun tones(): Map<String, Tone> {
    val dark = Xgo.colors.isDark
    // The foreground colour is the same in both themes; only the tile background switches between
    // the light and dark value.
    fun t(fgL: Long, bgL: Long, bgD: Long) =
        Tone(Color(fgL), Color(if (dark) bgD else bgL))
    return mapOf(
        "star" to t(0xFFF0A130, 0xFFFDF1E0, 0xFF2C2212),
        "green" to t(0xFF2FA35C, 0xFFE4F4EA, 0xFF13271B),
        "orange" to t(0xFFE6A23C, 0xFFFDF2E2, 0xFF2C2212),
        "blue" to t(0xFF2F7BC2, 0xFFE3EEF8, 0xFF14222F),
    )
}

/**
 * The driver profile header: cover photo, avatar, identity, stats, and the
 * Arabic information cards.
 */
@Composable
fun ProfileHeader(
    driver: Driver?,
    /** Wallet balance; shown in the danger colour when negative. */
    balance: Long?,
    images: ProfileImages,
    /** Avatar tap handler for changing the photo. Null hides the camera badge. */
    onPhotoClick: (() -> Unit)? = null,
    /** Shows a progress overlay on the avatar and disables the photo taps. */
    photoBusy: Boolean = false,
    /** Back affordance over the cover art. Null hides it. */
    onBack: (() -> Unit)? = null,
) {
    // p is the app theme colours and s the page palette; t holds the icon tones used by the chips,
    // stats and info rows below.
    val p = Xgo.colors
    val s = soft()
    val profile = driver?.profile
    val t = tones()

    val photo = rememberImage(profile?.photoUrl, images)
    // The first listed service counts as the primary type for the identity chip.
    val primaryType = profile?.services?.firstOrNull()
    // A rating shows when ratingCount is above zero, or when ratingCount is null, because the null
    // is replaced by 1 before the check. Formatting with Locale.US keeps a dot and Latin digits
    // whatever the device locale, so 4.76 becomes "4.8". A count of 0 gives null, and the chip and
    // stat then fall back.
    val ratingText = profile?.let { pr ->
        pr.ratingAvg?.takeIf { (pr.ratingCount ?: 1) > 0 }
            ?.let { String.format(Locale.US, "%.1f", it) }
    }

    // The identity column sits inside the same Box as the 400dp cover, starting 104dp down, so the
    // avatar and text overlap the cover art and its fade into the page.
    Column(Modifier.fillMaxWidth()) {
        // --- Cover ------------------------------------------------------
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Cover(Modifier.fillMaxWidth().height(400.dp), rememberImage(profile?.carPhotoUrl, images))
            if (onBack != null) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp)
                        .size(44.dp).clip(CircleShape).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { XIconWord(R.drawable.ic_arrow_back, "رجوع", s.ink) }
            }

            // --- Identity (laid over the cover) -------------------------
            Column(
                Modifier.fillMaxWidth().padding(top = 104.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Avatar + camera badge, both tappable when a photo handler is given.
                Box(Modifier.size(106.dp + 6.dp),
                    contentAlignment = Alignment.TopStart) {
                    // The 108dp circle, inside a 112dp box, gets a sweep-gradient ring from its
                    // background plus 3dp of padding. It is clipped to a circle before avatarBg
                    // and the click are applied, so the photo, the fallback letter and the ripple
                    // all stay inside the ring.
                    Box(
                        Modifier.align(Alignment.Center).size(106.dp + 2.dp)
                            .shadow(10.dp, CircleShape, ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
                            .background(Brush.sweepGradient(listOf(
                                Color(0xFFD9B23A), Color(0xFF8DB26A), Color(0xFFD9B23A),
                                Color(0xFFE8C55A), Color(0xFFD9B23A),
                            )), CircleShape).padding(3.dp).clip(CircleShape)
                            .background(s.avatarBg)
                            .then(
                                if (onPhotoClick != null) Modifier.clickable(enabled = !photoBusy, onClick = onPhotoClick)
                                else Modifier
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (photo != null) {
                            Image(
                                photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                            )
                        } else {
                            // The fallback initial is the first character of the trimmed name, or
                            // "X" when the name is null or blank.
                            val letter = driver?.name?.trim()?.firstOrNull()?.toString() ?: "X"
                            Text(
                                letter, color = p.brandInk, fontSize = 40.sp,
                                fontWeight = FontWeight.SemiBold, lineHeight = 40.sp,
                            )
                        }
                        // The busy overlay is declared after the photo, so it draws on top of it.
                        // The clickable modifiers above are disabled while photoBusy is true.
                        if (photoBusy) Box(
                            Modifier.fillMaxSize().background(Color(0x66000000)),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(Modifier.size(28.dp), Color.White, 2.5.dp) }
                    }
                    // Camera badge at the bottom corner, hanging slightly outside the avatar.
                    if (onPhotoClick != null) Box(
                        Modifier.align(Alignment.BottomStart).offset(2.dp, (-2).dp).size(30.dp)
                            .shadow(4.dp, CircleShape).background(s.chip, CircleShape)
                            .clickable(enabled = !photoBusy, onClick = onPhotoClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge reuses the same onPhotoClick handler and busy gate as the
                        // avatar itself.
                        XIconWord(R.drawable.ic_camera, "صورة", p.brandInk, 12.dp)
                    }
                }

                Text(
                    driver?.name?.takeIf { it.isNotBlank() } ?: "—",
                    color = s.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, lineHeight = 28.sp,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 22.dp, end = 16.dp),
                )

                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (ratingText != null) Chip(R.drawable.ic_star_fill, t.getValue("star").fg, "\u2066$ratingText\u2069")
                    (primaryType?.name ?: driver?.car?.takeIf { it.isNotBlank() })?.let {
                        // The chip shows the primary service name, or the car name when there are
                        // no services. With neither, no chip is drawn.
                        Chip(R.drawable.ic_car_fill, t.getValue("blue").fg, it)
                    }
                }

                // --- Stats -----------------------------------------------
                Row(
                    Modifier.padding(start = 14.dp, top = 30.dp, end = 14.dp).height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // height(IntrinsicSize.Min) on the row, together with fillMaxHeight inside
                    // Stat, gives all three cards the height of the tallest one, so a wrapped
                    // label doesn't leave the cards uneven.
                    Stat(
                        Modifier.weight(1f), R.drawable.ic_car_fill, t.getValue("blue"),
                        profile?.ridesDone?.let { Fmt.num(it) } ?: "—", "الرحلات المنتهية",
                    )
                    // A negative balance is passed as the danger colour. For a zero or positive
                    // balance color is null, and Stat falls back to the normal ink.
                    Stat(
                        Modifier.weight(1f), R.drawable.ic_wallet_fill, t.getValue("green"),
                        balance?.let { Fmt.num(it) } ?: "—", "الرصيد",
                        color = balance?.takeIf { it < 0 }?.let { p.danger },
                    )
                    Stat(
                        Modifier.weight(1f), R.drawable.ic_star_fill, t.getValue("star"),
                        ratingText ?: "—", "التقييم",
                    )
                }
            }
        }

        // --- Cards -------------------------------------------------------
        Column(
            Modifier.padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
        ) {
            Section(R.drawable.ic_person, "المعلومات الشخصية")
            InfoCard {
                // A blank name shows the dash, the same as a missing one, matching the title under
                // the avatar.
                Info(R.drawable.ic_id, t.getValue("blue"), "الاسم", driver?.name?.takeIf { it.isNotBlank() } ?: "—")
                Info(R.drawable.ic_call, t.getValue("green"), "الهاتف", "\u2066${Fmt.displayPhone(driver?.phone)}\u2069")
                // The city row is left out entirely when the profile has no city, instead of
                // showing a dash.
                profile?.city?.let { Info(R.drawable.ic_city, t.getValue("orange"), "المدينة", it) }
            }
            if (!profile?.services.isNullOrEmpty()) {
                Section(R.drawable.ic_badge, "أنواع السيارة")
                // The isNullOrEmpty check above is false only when profile is non-null, so the !!
                // here cannot hit null. Each service gets its own card, in list order.
                for (type in profile!!.services) ServiceCard(type, images)
            }
            Section(R.drawable.ic_ride, "معلومات السيارة")
            InfoCard {
                Info(R.drawable.ic_edit, t.getValue("blue"), "اسم السيارة", driver?.car?.takeIf { it.isNotBlank() } ?: "—")
                // Model year and colour rows appear only when present, but the car name and plate
                // rows always show, with a dash as fallback.
                profile?.carYear?.let { Info(R.drawable.ic_calendar, t.getValue("orange"), "الموديل", "\u2066$it\u2069") }
                driver?.carColor?.takeIf { it.isNotBlank() }?.let { Info(R.drawable.ic_palette, t.getValue("green"), "اللون", it) }
                Info(R.drawable.ic_plate, t.getValue("blue"), "رقم السيارة", driver?.plate?.takeIf { it.isNotBlank() }?.let { "\u2066$it\u2069" } ?: "—")
            }
        }
    }
}

// MARK: - Cover

@Composable
private fun Cover(modifier: Modifier, car: ImageBitmap?) {
    // With a photo, the cover shows it desaturated to 25% saturation and dimmed more in dark mode.
    // Without one, it shows a gradient plus a fully greyscale car silhouette. Either way, a final
    // overlay fades to the page background.
    val s = soft()
    val dark = Xgo.colors.isDark
    // The solid background shows through the partly transparent photo and silhouette, so the two
    // themes get different base tones.
    Box(modifier.background(if (dark) Color(0xFF15171A) else Color(0xFFD9DFE5)), contentAlignment = Alignment.TopStart) {
        if (car != null) {
            Image(
                car, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                alpha = if (dark) 0.55f else 0.9f,
                colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.25f) }),
            )
        } else {
            // No photo: a tinted gradient with a desaturated car silhouette.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                if (dark) listOf(Color(0xFF1C2026), Color(0xFF121417))
                else listOf(Color(0xFFC9D2DA), Color(0xFFE6EAEE))
            )))
            // The silhouette is fixed at 360dp wide and pinned near the top, so it stays behind
            // the avatar area rather than scaling with the 400dp cover.
            Image(
                painterResource(R.drawable.car_side), null,
                Modifier.align(Alignment.TopCenter).padding(top = 40.dp).width(360.dp)
                    .alpha(if (dark) 0.25f else 0.45f),
                colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }),
            )
        }
        // Fade into the page background.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to s.bg.copy(alpha = 0.1f), 0.35f to s.bg.copy(alpha = 0.45f),
            0.7f to s.bg.copy(alpha = 0.88f), 1f to s.bg,
        )))
    }
}

// MARK: - Stat card

@Composable
private fun Stat(
    modifier: Modifier, iconRes: Int, tone: Tone, value: String, label: String, color: Color? = null,
) {
    // The value text is limited to one ellipsised line so a long number cannot push the label out
    // of the equal-height card.
    val s = soft()
    Column(
        modifier.fillMaxHeight().background(s.card, RoundedCornerShape(18.dp))
            .border(BorderStroke(1.dp, s.line), RoundedCornerShape(18.dp))
            .padding(start = 6.dp, top = 16.dp, end = 6.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconBox(iconRes, tone, 38.dp)
        Text(
            value, color = color ?: s.ink, fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            label, color = s.ink2, fontSize = 12.sp, textAlign = TextAlign.Center,
            lineHeight = 15.sp,
        )
    }
}

/**
 * The corner radius and icon size scale with the tile size: 38dp gives about a 10.6dp radius and a
 * 19dp icon, and 42dp gives about 11.8dp and 21dp.
 */
@Composable
private fun IconBox(iconRes: Int, tone: Tone, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).background(tone.bg, RoundedCornerShape(size * 0.28f)),
        contentAlignment = Alignment.Center,
    ) { XIcon(iconRes, tone.fg, size * 0.5f) }
}

/**
 * The 17dp corner radius is half of the 34dp minimum height, so a one-line chip renders as a pill.
 */
@Composable
private fun Chip(iconRes: Int, color: Color, text: String) {
    val s = soft()
    // heightIn sets only a minimum height, so larger text can grow the chip past 34dp.
    Row(
        Modifier.heightIn(min = 34.dp)
            .shadow(3.dp, RoundedCornerShape(17.dp), ambientColor = Color(0x22000000), spotColor = Color(0x22000000))
            .background(s.chip, RoundedCornerShape(17.dp))
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XIcon(iconRes, color, 16.dp)
        Text(text, color = s.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// MARK: - Sections & info rows

@Composable
private fun Section(iconRes: Int, title: String) {
    // Section titles use the palette accent for the icon, not a tone, so all section headers share
    // one colour.
    val s = soft()
    Row(
        Modifier.padding(start = 6.dp, top = 14.dp, end = 6.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XIcon(iconRes, s.accent, 19.dp)
        Text(title, color = s.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
    }
}

/**
 * Gives the rows from content a shared rounded, bordered surface. The rows stack in the order the
 * caller emits them.
 */
@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    val s = soft()
    Column(
        Modifier.fillMaxWidth().background(s.card, RoundedCornerShape(18.dp))
            .border(BorderStroke(1.dp, s.line), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * A single info row pairs a tinted icon tile with a label and value. The text column takes
 * weight(1f), so long values wrap within the remaining width instead of pushing past the card
 * edge.
 */
@Composable
private fun Info(iconRes: Int, tone: Tone, label: String, value: String) {
    val s = soft()
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBox(iconRes, tone, 42.dp)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start,
               modifier = Modifier.weight(1f)) {
            Text(label, color = s.ink2, fontSize = 12.sp, lineHeight = 15.sp)
            Text(value, color = s.ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        }
    }
}

/**
 * Shows one service type, loading its image through the same cache-first path as the avatar.
 */
@Composable
private fun ServiceCard(type: ServiceType, images: ProfileImages) {
    val s = soft()
    val img = rememberImage(type.imageUrl, images)
    Column(
        Modifier.fillMaxWidth().background(s.card, RoundedCornerShape(18.dp))
            .border(BorderStroke(1.dp, if (type.primary) s.typeLine else s.line), RoundedCornerShape(18.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (type.primary) {
            Text(
                "النوع الأساسي",
                color = s.typeChipInk, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.background(s.typeChipBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
        // The image slot has a fixed 100dp height, so cards line up the same whether the server
        // image has loaded or the bundled silhouette is shown.
        Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
            // Server art when loaded, otherwise the bundled car silhouette.
            if (img != null) {
                Image(
                    img, null, Modifier.height(70.dp), contentScale = ContentScale.Fit,
                )
            } else {
                Image(
                    painterResource(R.drawable.car_side), null, Modifier.width(150.dp),
                )
            }
        }
        Text(type.name, color = s.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
        // The seat row is left out when seats is null.
        type.seats?.let {
            Row(
                Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                XIcon(R.drawable.ic_person, s.ink2, 14.dp)
                // The noun follows Arabic counting agreement: counts from 3 to 10 take the plural
                // word, and all other counts take the singular. So 4 uses the plural and 2 or 12
                // use the singular.
                Text(
                    "حتى \u2066$it\u2069 " + if (it in 3..10) "ركاب" else "راكب",
                    color = s.ink2, fontSize = 12.5.sp,
                )
            }
        }
    }
}
