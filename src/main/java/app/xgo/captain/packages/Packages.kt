/*
 * Builds the packages screen from the wallet balance, the captain flag and the controller's state.
 * The screen shows a balance card, a top-up button and an explanation, then a `when` block that
 * picks exactly one body. The checks run in this order: not a captain, a load error, still
 * loading, and loaded data. `controller.data` and `controller.err` are read on every
 * recomposition, and each package row sends its buy click back through `controller.buy`. While an
 * active package exists, every buy button is dimmed and ignores clicks.
 */
package app.xgo.captain.packages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.format.Fmt
import app.xgo.captain.frame.XIcon
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.theme.XgoColors
import app.xgo.captain.wallet.SecBtn

// لون إطار بطاقة الباقة حسب الوضع الداكن أو الفاتح
private fun itemBorderOf(c: XgoColors): Color = Color(if (c.isDark) 0xFF65541E else 0xFFEFE7D6)

/**
 * Shows the wallet balance, a top-up button, and the trip-package catalogue from controller. A null wallet
 * renders a dash. When isCaptain is false, the catalogue is replaced by a notice.
 */
@Composable
fun PackagesScreen(
    wallet: Long?,
    isCaptain: Boolean,
    controller: PackagesController,
    onTopup: () -> Unit,
) {
    // All colours below come from the current theme, so the light and dark variants swap without
    // any other change here.
    val c = Xgo.colors
    // Copying the property into a local `val` lets Kotlin smart-cast it to non-null in the `else`
    // branch. It also keeps one snapshot for the whole composition pass.
    val data = controller.data

    // The 120dp bottom padding lets the last package card scroll 120dp past the bottom edge
    // instead of stopping flush against it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /* الرصيد الحالي */
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .heightIn(min = 112.dp)
                .background(c.block, RoundedCornerShape(16.dp))
                .border(1.dp, c.blockBrand, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("الرصيد الحالي", color = c.sbInk2, fontSize = 14.sp, textAlign = TextAlign.Center)
            // The number and its currency suffix sit between U+2066 (left-to-right isolate) and
            // U+2069 (pop directional isolate). This makes them one left-to-right run inside the
            // right-to-left Arabic text.
            val amount = buildAnnotatedString {
                // A null wallet prints a dash in place of the formatted amount, so the card keeps
                // its height and layout before the balance is known.
                append("\u2066" + (wallet?.let { Fmt.num(it) } ?: "—"))
                // The suffix is drawn at 18sp inside the 28sp line, so it reads as smaller than
                // the amount.
                withStyle(SpanStyle(fontSize = 18.sp)) { append(" ل.س") }
                append("\u2069")
            }
            Text(
                amount, color = c.blockBrand, fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                lineHeight = 32.2.sp,
            )
        }

        /* شحن الرصيد */
        SecBtn("اشحن رصيد", R.drawable.ic_plus,
            Modifier.fillMaxWidth(), onClick = onTopup)

        Text(
            "اشتري باقة رحلات من رصيدك، وكل رحلة بتخلص بتنحسب منها بدل العمولة.",
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 12.dp),
            color = c.ink2, fontSize = 14.sp,
        )

        // Only the first true branch renders. For example, if `isCaptain` is false and `err` is
        // also set, only the notice shows and the error text is hidden.
        when {
            /* الباقات موقوفة: لا يُعرض الكاتالوج */
            !isCaptain -> Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                XIcon(R.drawable.ic_coupon, c.ink2, 48.dp)
                // The 255dp width cap makes the centred notice wrap onto several short lines
                // instead of one wide one.
                Text(
                    "الباقات موقفة هلق — المشاوير بتنحسب بالعمولة العادية.",
                    modifier = Modifier.widthIn(max = 255.dp),
                    color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            /* ── خطأ التحميل ── */
            controller.err != null -> {
                // `err` is read again here, after the branch condition found it non-null, and the
                // `!!` asserts that it is still set.
                Text(
                    controller.err!!,
                    Modifier.fillMaxWidth()
                        .background(c.dangerSoft, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = c.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
            // This branch is reached only with no error and no data yet, so it acts as the loading
            // state.
            data == null -> {
                Text("عم نجيب الباقات…", color = c.ink2, fontSize = 14.sp)
            }
            else -> {
                /* الباقة الفعّالة */
                val active = data.active
                // `active` is also read further down by every buy button, so this one value
                // controls both this card and whether purchases are allowed.
                if (active != null) {
                    Column(
                        Modifier.fillMaxWidth()
                            .padding(bottom = 16.dp)
                            .background(c.block, RoundedCornerShape(16.dp))
                            .border(1.dp, c.brand, RoundedCornerShape(16.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("باقتك: ${active.name}", color = c.onBlock)
                        // Shows remaining trips over total trips. For example, `tripsLeft` 3 and
                        // `trips` 10 render as "3 / 10" through `Fmt.num`.
                        Text(
                            "${Fmt.num(active.tripsLeft)} / ${Fmt.num(active.trips)}",
                            color = c.brandInk, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                            lineHeight = 32.sp,
                        )
                        Text("مشوار باقي", color = c.onBlock)
                        // If `parseServerTime` returns null, the expiry line is left out and the
                        // rest of the card still shows.
                        Fmt.parseServerTime(active.expiresAt)?.let { dt ->
                            Text(
                                "بتنتهي \u2066${Fmt.syria(dt)}\u2069", modifier = Modifier.padding(horizontal = 2.dp, vertical = 12.dp),
                                color = c.ink2, fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // Without an active package, this bordered message takes the card's place and
                    // the buy buttons stay enabled.
                    Text(
                        "ما عندك باقة هلق — المشاوير بتنحسب بالعمولة العادية.",
                        modifier = Modifier.padding(horizontal = 2.dp, vertical = 12.dp)
                            .fillMaxWidth()
                            .background(c.surface, RoundedCornerShape(16.dp))
                            .border(1.dp, c.line, RoundedCornerShape(16.dp))
                            .padding(16.dp),
                        color = c.ink2, fontSize = 14.sp,
                    )
                }

                // The section heading is shown even when the list is empty, so the empty-state
                // text below appears under it.
                Text(
                    "الباقات",
                    modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 20.dp, bottom = 8.dp),
                    color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 21.25.sp,
                )

                // With an empty list the message appears and the `Column` below composes with no
                // rows.
                if (data.packages.isEmpty()) {
                    Text("ما في باقات متاحة هلق.", color = c.ink2, fontSize = 14.sp)
                }

                /* كل باقة داخل بطاقة واحدة: عنوانها وزرّ الشراء جنبه */
                Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // One card is built per package, in the order the list holds them.
                    data.packages.forEach { pkg ->
                        /* الباقة الواحدة = بطاقة 16:16 — جانب العنوان أفقياً */
                        Row(
                            Modifier.fillMaxWidth()
                                .background(c.block, RoundedCornerShape(16.dp))
                                .border(1.dp, itemBorderOf(c), RoundedCornerShape(16.dp))
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            XIcon(R.drawable.ic_coupon, c.blockBrand)
                            // `weight(1f)` gives the text column all the width the icon and button
                            // leave over, which pushes the buy button to the row's end.
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The title is built from the trip count. The package name only
                                // appears in the smaller line below, next to the price.
                                Text(
                                    "باقة ${Fmt.num(pkg.trips)} رحلات",
                                    color = c.onBlock, fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    "${pkg.name} · السعر ${Fmt.money(pkg.price)}",
                                    color = c.sbInk2, fontSize = 14.sp,
                                )
                            }
                            // The click lambda is remembered per controller and package, so each
                            // recomposition passes the same instance. A new one is built only when
                            // controller or pkg changes.
                            val buy = remember(controller, pkg) { { controller.buy(pkg) } }
                            // The alpha and the `enabled` flag are both driven by `active`, so a
                            // dimmed button is also one that ignores taps. `clickable` comes
                            // before `padding`, so the 14dp side padding is also part of the tap
                            // area.
                            Row(
                                Modifier
                                    .alpha(if (active != null) 0.55f else 1f)
                                    .heightIn(min = 48.dp)
                                    .background(c.blockBrand, RoundedCornerShape(14.dp))
                                    .clickable(enabled = active == null, onClick = buy)
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Text("اشتري", color = c.onBrand, fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold, lineHeight = 18.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
