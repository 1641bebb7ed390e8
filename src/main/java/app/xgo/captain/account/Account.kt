/*
 * Renders the driver's Account tab, the reusable on/off toggle row and the body of the documents
 * sheet, all in Compose. AccountScreen holds no settings of its own: it draws the isDark, soundOn
 * and vibrateOn values it is given and passes every tap to a callback in AccountActions, which
 * must change those values for the screen to update. It measures where its settings heading lands
 * in the scrolled column and uses that offset to jump there when scrollToSettings is set. DocsBody
 * turns a DocsState into a loading line, an error banner, a hint, or read-only cards for approved
 * documents, using KIND_AR for type names and flagging expired dates.
 */
package app.xgo.captain.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.R
import app.xgo.captain.core.Driver
import app.xgo.captain.frame.XIcon
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.wallet.RowBtn

/**
 * Arabic display names keyed by document kind code; DocsBody shows the raw code for any kind
 * missing here.
 */
private val KIND_AR = mapOf(
    "id_card" to "الهوية",
    "driving_license" to "رخصة السواقة",
    "vehicle_license" to "رخصة السير (الميكانيك)",
    "insurance" to "التأمين",
)

/** The Account tab: profile header, nav rows, day/night theme options,
 *  the new-order alert sound/vibration toggles, the app version and logout. */
@Composable
fun AccountScreen(
    driver: Driver?,
    isDark: Boolean,
    soundOn: Boolean,
    vibrateOn: Boolean,
    version: String,
    scrollToSettings: Boolean,
    actions: AccountActions,
    balance: Long? = null,
    images: ProfileImages = ProfileImages.None,
    onPhotoClick: (() -> Unit)? = null,
    photoBusy: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    val c = Xgo.colors
    // The same state drives verticalScroll below and the programmatic jump in the effect, so
    // scrollTo moves the visible column.
    val scroll = rememberScrollState()
    // Where the settings block sits in the scroll, so scrollToSettings can land on it.
    var settingsY by remember { mutableStateOf(0) }
    // Keyed on both the flag and the measured offset, so a flag that arrives before layout fires
    // again once settingsY is measured; 0 counts as not measured yet, so nothing scrolls then.
    LaunchedEffect(scrollToSettings, settingsY) {
        if (scrollToSettings && settingsY > 0) scroll.scrollTo(settingsY)
    }
    Column(
        Modifier.fillMaxSize().background(soft().bg).verticalScroll(scroll)
            .padding(bottom = 120.dp),
    ) {
        // Balance, profile images, photo tap, busy state and back are passed straight through;
        // their defaults come from this function's signature.
        ProfileHeader(driver, balance, images, onPhotoClick, photoBusy, onBack)
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp)) {
            RowBtn(R.drawable.ic_ride, "رحلاتي", Modifier.padding(top = 8.dp), actions.onRides)
            RowBtn(R.drawable.ic_id, "وثائقي (الهوية والرخص)", Modifier.padding(top = 8.dp), actions.onDocs)

            // Stores the header's y offset in the scrolled column, below the profile header and this
            // column's padding. That value is what the scroll effect above uses as its target.
            Box(Modifier.onGloballyPositioned {
                // Position of this box relative to the layout two levels up, in pixels truncated
                // to Int; if either parent is missing it falls back to 0, which the effect
                // ignores.
                settingsY = it.parentLayoutCoordinates?.parentLayoutCoordinates?.localPositionOf(it, Offset.Zero)?.y?.toInt() ?: 0
            }) {
                Sub("الإعدادات · المظهر")
            }
            // Day / Night theme options.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each entry is (isDark value, (label, icon)), so false is the day option and true
                // is the night option; an option is selected when it equals isDark.
                listOf(false to ("نهاري" to R.drawable.ic_sun), true to ("ليلي" to R.drawable.ic_moon)).forEach { (value, opt) ->
                    val sel = isDark == value
                    // Both options have weight 1f, so they split the row width evenly; the
                    // selected one gets the primary fill with a transparent border, the other gets
                    // the surface colour with a stronger outline.
                    Row(
                        Modifier.weight(1f).heightIn(min = 48.dp)
                            .background(if (sel) c.capPriBg else c.surface, RoundedCornerShape(12.dp))
                            .border(BorderStroke(1.dp, if (sel) Color.Transparent else c.lineStrong), RoundedCornerShape(12.dp))
                            .clickable { actions.onTheme(value) },
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        XIcon(opt.second, tint = if (sel) c.capPriInk else c.ink)
                        Text(opt.first, color = if (sel) c.capPriInk else c.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }

            // Sound and vibration both use the bell icon; each Toggle only displays the flag it is
            // given and calls its action with no argument, so the caller decides the new value.
            Sub("تنبيه الطلب الجديد")
            Toggle(R.drawable.ic_bell, "الصوت", soundOn, actions.onSound)
            Toggle(R.drawable.ic_bell, "الاهتزاز", vibrateOn, actions.onVibrate)

            Sub("التطبيق")
            // The same row styling as Toggle but without a switch, with the icon and label in the
            // danger colour; a tap calls onLogout directly.
            Row(
                Modifier.padding(top = 8.dp).fillMaxWidth().heightIn(min = 56.dp)
                    .background(c.surface, RoundedCornerShape(14.dp))
                    .border(BorderStroke(1.dp, c.line), RoundedCornerShape(14.dp))
                    .clickable(onClick = actions.onLogout)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                XIcon(R.drawable.ic_logout, tint = c.danger)
                Text("اطلع من الحساب", color = c.danger, fontWeight = FontWeight.Bold)
            }
            // The version is wrapped in Unicode left-to-right isolate marks (U+2066 … U+2069), so
            // a Latin version string keeps its own order inside the right-to-left Arabic sentence.
            Text(
                "يلا خدني XGo كابتن · النسخة \u2066$version\u2069",
                Modifier.fillMaxWidth().padding(top = 24.dp),
                color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun Sub(text: String) {
    // Section heading; its line height is 1.25 times the font size, so 17sp text gets 21.25sp
    // lines, with 20dp above and 8dp below.
    Text(
        text, color = Xgo.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 17.sp * 1.25f,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp, start = 2.dp, end = 2.dp),
    )
}

/** A labelled on/off toggle row. */
@Composable
fun Toggle(icon: Int, label: String, checked: Boolean, onClick: () -> Unit) {
    val c = Xgo.colors
    // Knob offset animates between 3dp and 21dp: a 22dp knob in a 46dp track leaves 46 − 22 − 21 =
    // 3dp on the right when on, matching the 3dp left margin when off, and the 28dp track height
    // leaves 3dp above and below.
    val knobX by androidx.compose.animation.core.animateDpAsState(if (checked) 21.dp else 3.dp, label = "sw")
    // The whole row is the tap target; Toggle keeps no state, so the switch only moves once the
    // caller passes a new checked value.
    Row(
        Modifier.padding(top = 8.dp).fillMaxWidth().heightIn(min = 56.dp)
            .background(c.surface, RoundedCornerShape(14.dp))
            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XIcon(icon, tint = c.ink)
        // Weight 1f lets the label take all leftover width, pushing the switch to the far end of
        // the row.
        Text(label, Modifier.weight(1f), color = c.ink, fontWeight = FontWeight.Bold)
        // The switch: a rounded track with a sliding knob.
        Box(Modifier.size(46.dp, 28.dp).background(if (checked) c.ok else c.lineStrong, RoundedCornerShape(14.dp))) {
            // CenterStart centres the knob vertically, and only the horizontal offset changes
            // between states.
            Box(Modifier.align(Alignment.CenterStart).offset(x = knobX, y = 0.dp).size(22.dp).background(c.surface, CircleShape))
        }
    }
}

/** The ID & Documents sheet body: documents the admin confirmed show as **approved** cards
 *  (type name, sides and expiry); otherwise a hint shows; everything is read-only. */
@Composable
fun DocsBody(s: DocsState) {
    val c = Xgo.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Loading shows a plain line; Error shows the state's own text in a soft danger banner; Ok
        // branches on approval below.
        when (s) {
            DocsState.Loading -> Text("عم نحمّل…", color = c.ink2, fontSize = 14.sp)
            is DocsState.Error -> Text(
                s.text, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
            )
            is DocsState.Ok -> if (!s.confirmed || s.docs.isEmpty()) {
                // Nothing approved yet — explain that the admin reviews the documents first.
                Column(
                    Modifier.fillMaxWidth().background(c.surface, RoundedCornerShape(16.dp))
                        .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shown both when the documents are not confirmed and when the confirmed list
                    // is empty.
                    XIcon(R.drawable.ic_id, tint = c.ink2, size = 36.dp)
                    Text("ما في وثائق معتمدة لسا.", color = c.ink, textAlign = TextAlign.Center)
                    Text("الإدارة بتراجع وثائقك وبتعتمدها، وبعدها بتطلع هون.", color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            } else {
                // The admin approved these — read-only.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    XIcon(R.drawable.ic_check, tint = c.ink)
                    Text("وثائقك معتمدة من الإدارة", color = c.ink, fontWeight = FontWeight.SemiBold)
                }
                // One read-only card per document, in list order: a type row, then a row with the
                // approved badge, the sides and an optional expiry.
                s.docs.forEach { d ->
                    Column(
                        Modifier.fillMaxWidth().background(c.surface, RoundedCornerShape(16.dp))
                            .border(BorderStroke(1.dp, c.line), RoundedCornerShape(16.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            XIcon(R.drawable.ic_id, tint = c.ink)
                            // Unknown kinds show their raw code instead of a blank.
                            Text(KIND_AR[d.kind] ?: d.kind, color = c.ink, fontWeight = FontWeight.Bold)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Fixed 56dp badge width keeps the sides text starting at the same
                            // spot on every card.
                            Row(Modifier.width(56.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                XIcon(R.drawable.ic_check, tint = c.ok, size = 16.dp)
                                Text("معتمدة", color = c.ok, fontSize = 14.sp)
                            }
                            // More than one side reads as both sides, a single "back" as the back,
                            // and anything else, including an empty list, as the front; for
                            // example ["back"] gives "الظهر" and [] gives "الوجه". The text takes
                            // the spare width only when there is no expiry, otherwise the expiry
                            // text does.
                            Text(
                                when {
                                    d.sides.size > 1 -> "الوجه والظهر"
                                    d.sides.firstOrNull() == "back" -> "الظهر"
                                    else -> "الوجه"
                                },
                                color = c.ink2, fontSize = 14.sp,
                                modifier = if (d.expires == null) Modifier.weight(1f) else Modifier,
                            )
                            d.expires?.let { exp ->
                                // Expired documents read as a warning.
                                val expMs = runCatching { java.time.LocalDate.parse(exp.take(10)).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
                                // Compares the start of the expiry day with now, so a document
                                // counts as expired from the first moment of its expiry date in
                                // UTC, not after that day ends.
                                val expired = expMs != null && expMs < System.currentTimeMillis()
                                // Shows the full raw expires string rather than the ten-character
                                // date that was parsed, right-aligned in the remaining width.
                                Text(
                                    (if (expired) "منتهية من " else "صالحة لحد ") + exp, color = if (expired) c.danger else c.ink2, fontSize = 14.sp,
                                    fontWeight = if (expired) FontWeight.Bold else null, modifier = Modifier.weight(1f), textAlign = TextAlign.End,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
