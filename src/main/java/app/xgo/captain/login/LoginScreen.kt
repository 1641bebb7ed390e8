/*
 * Draws the captain login flow in Jetpack Compose, plus a text brand mark and a splash screen.
 * LoginScreen reads one LoginUi snapshot and passes user events to lambdas in LoginActions. It
 * shows the brand header, greeting and optional message banner, then picks the phone, WhatsApp or
 * code step from u.step. The steps keep no login state of their own: every label, error, busy flag
 * and visibility switch comes from LoginUi, so whatever builds LoginUi decides when steps change.
 * The private helpers and XButton share the styling, and Field is the only helper that remembers
 * its own state (its focus flag).
 */
package app.xgo.captain.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.xgo.captain.R
import app.xgo.captain.theme.Dimen
import app.xgo.captain.theme.FontSize
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/** Brand mark: a tagline above "XGo" with "Go" in the brand colour, drawn as text. [boxed] wraps it
 *  in a brand-coloured box. */
@Composable
fun BrandMark(size: Float, boxed: Boolean) {
    // The logo is built once as a lambda so that the bare path and the boxed path draw the same
    // column.
    val c = Xgo.colors
    val logo: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("يلا خدني", color = c.onBlock, fontSize = 17.6.sp, fontWeight = FontWeight.Bold, lineHeight = 17.6.sp)
            Spacer(Modifier.height(5.6.dp))
            Text(
                buildAnnotatedString {
                    append("X")
                    withStyle(SpanStyle(color = c.blockBrand)) { append("Go") }
                },
                color = c.onBlock,
                fontSize = size.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.02).em,
                lineHeight = size.sp,
                style = TextStyle(textDirection = TextDirection.Ltr),
            )
        }
    }
    // When unboxed, the logo is drawn alone with no background, and the function returns before
    // building the box.
    if (!boxed) {
        logo()
        return
    }
    // The outer box paints the full rounded shape in the brand colour, and the inner box covers
    // all of it except the bottom 3dp.
    Box(
        Modifier.fillMaxWidth().background(c.blockBrand, RoundedCornerShape(Dimen.rLg)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner box uses the same corner radius (Dimen.rLg) as the outer one, so only the
        // bottom strip of brand colour shows and not the sides.
        Box(
            Modifier.fillMaxWidth()
                .padding(bottom = 3.dp) // leaves a strip of the brand colour below as a shadow
                .background(c.block, RoundedCornerShape(Dimen.rLg))
                .padding(vertical = Dimen.s6),
            contentAlignment = Alignment.Center,
        ) {
            logo()
        }
    }
}

/** Splash: the logo on black with a caption below it. */
@Composable
fun Splash() {
    val c = Xgo.colors
    // Both children are centred in the Box. The caption's 184dp top padding is part of its height,
    // so its text sits about 92dp below the centre, past the 120dp logo's 60dp lower half.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Image(painterResource(R.drawable.splash_logo), null, Modifier.size(120.dp))
        Text(
            "كابتن", modifier = Modifier.padding(top = 184.dp), color = c.sbInk2, fontSize = 18.sp,
        )
    }
}

/**
 * Root of the login UI. It is a scrolling column with Dimen.s4 gaps that stacks the boxed 48sp
 * brand mark, the greeting, an optional message, and then the step chosen by u.step.
 */
@Composable
fun LoginScreen(u: LoginUi, a: LoginActions) {
    val c = Xgo.colors
    Column(
        Modifier.fillMaxSize().background(c.bg).verticalScroll(rememberScrollState())
            .padding(Dimen.s5, Dimen.s7, Dimen.s5, Dimen.s7).widthIn(max = 440.dp),
        verticalArrangement = Arrangement.spacedBy(Dimen.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        BrandMark(size = 48f, boxed = true)

        Text(
            "أهلاً كابتن",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = c.ink,
            fontSize = FontSize.xxl,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp,
        )

        // The message banner is shown only when u.message is non-null. A null message removes the
        // banner along with its slot in the spacing.
        u.message?.let {
            Text(
                it,
                Modifier.fillMaxWidth().background(c.infoSoft, RoundedCornerShape(Dimen.rMd))
                    .padding(Dimen.s4, Dimen.s3),
                textAlign = TextAlign.Center, color = c.ink, fontSize = FontSize.sm, lineHeight = 21.sp,
            )
        }

        // Only one step is in the composition at a time. Switching u.step drops the old step's
        // composables, including Field's remembered focus flag.
        when (u.step) {
            LoginStep.PHONE -> PhoneStep(u, a)
            LoginStep.WA -> WaStep(u, a)
            LoginStep.OTP -> OtpStep(u, a)
        }
    }
}

// ─── layout helpers ───

@Composable
private fun Step(content: @Composable () -> Unit) {
    // Items inside a step get the tighter Dimen.s3 spacing, while the step as a whole sits in
    // LoginScreen's Dimen.s4 column.
    Column(verticalArrangement = Arrangement.spacedBy(Dimen.s3), horizontalAlignment = Alignment.Start) { content() }
}

/**
 * Builds bold label text: text, then the highlight bold and wrapped in Unicode isolate marks, then
 * suffix. A null highlight leaves out the marks as well, but an empty string still emits them.
 */
@Composable
private fun Label(text: String, highlight: String? = null, suffix: String = "") {
    val c = Xgo.colors
    val ann = buildAnnotatedString {
        append(text)
        if (highlight != null) {
            // isolate the highlight as left-to-right inside the right-to-left label
            append("\u2066")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(highlight) }
            append("\u2069")
        }
        // The suffix is added after the closing isolate, so it flows back in the surrounding
        // right-to-left direction.
        append(suffix)
    }
    Text(ann, color = c.ink, fontSize = FontSize.lg, fontWeight = FontWeight.Bold, lineHeight = 25.5.sp)
}

@Composable
private fun Note(text: String) {
    Text(
        text, Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center, color = Xgo.colors.ink2, fontSize = FontSize.sm, lineHeight = 21.sp,
    )
}

@Composable
private fun FieldError(text: String?) {
    // A null error draws nothing, so callers can pass their error field straight in with no check
    // of their own.
    if (text == null) return
    val c = Xgo.colors
    Text(
        text,
        Modifier.fillMaxWidth().background(c.dangerSoft, RoundedCornerShape(Dimen.rSm)).padding(Dimen.s3, Dimen.s2),
        color = c.danger, fontSize = FontSize.sm, fontWeight = FontWeight.Bold, lineHeight = 21.sp,
    )
}

/** Text field with a 3dp focus ring while focused. LTR input; [large] is big and centred, otherwise
 *  start-aligned. */
@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, large: Boolean, placeholder: String = "", keyboardType: KeyboardType) {
    val c = Xgo.colors
    // The focus flag is set by onFocusChanged and picks between the 3dp focus ring and the 2dp
    // grey border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // The large style is 28sp bold and centred with 0.5em spacing, for codes. The small style is
    // 22sp, left-aligned and tightly spaced, for the phone number.
    val style = if (large)
        TextStyle(color = c.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.em, textAlign = TextAlign.Center, textDirection = TextDirection.Ltr)
    else TextStyle(color = c.ink, fontSize = 22.sp, letterSpacing = 0.06.em, textAlign = TextAlign.Left, textDirection = TextDirection.Ltr)
    // Forcing left-to-right layout makes start padding and CenterStart mean the left edge even
    // when the screen is right-to-left, so digits stay anchored on the left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
            textStyle = style,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(c.ink),
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth().heightIn(min = Dimen.tapCapPrimary)
                        .then(if (focused) Modifier.padding(0.dp).border(3.dp, c.focus, RoundedCornerShape(15.dp)) else Modifier)
                        .background(c.surface, shape)
                        .border(2.dp, if (focused) Color.Transparent else c.lineStrong, shape)
                        .padding(start = if (large) Dimen.s4 + 14.dp else Dimen.s4, end = Dimen.s4),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn only when the field is empty and a placeholder was
                    // given. Both calls that pass large = true give none.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(
                            placeholder, style = style.copy(color = c.ink2.copy(alpha = 0.7f)),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The real input is stacked over the placeholder in the same Box, so typing
                    // hides the placeholder on the next recomposition because value is no longer
                    // empty.
                    Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = if (large) Alignment.Center else Alignment.CenterStart,
                    ) {
                        inner()
                    }
                }
            },
        )
    }
}

// ─── buttons ───

@Composable
fun XButton(label: String, kind: BtnKind, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button is drawn at 55% opacity and its clickable ignores taps. PRIMARY_BIG gets
    // the taller Dimen.tapCapPrimary minimum height, and the other kinds get Dimen.tapCap.
    val c = Xgo.colors
    val shape = RoundedCornerShape(14.dp)
    val base = Modifier.alpha(if (enabled) 1f else 0.55f).heightIn(
        min = if (kind == BtnKind.PRIMARY_BIG) Dimen.tapCapPrimary else Dimen.tapCap,
    )
    // SECONDARY_SMALL does not fill the width, so several of them fit side by side in WaStep's
    // FlowRow. The other two kinds take the full width.
    val styled = when (kind) {
        BtnKind.PRIMARY_BIG -> base.fillMaxWidth().background(c.capPriBg, shape)
        BtnKind.SECONDARY_SMALL -> base.border(BorderStroke(2.dp, c.lineStrong), shape)
        BtnKind.GHOST -> base.fillMaxWidth()
    }
    // clickable comes after the styling and before the horizontal padding, so the whole painted
    // shape, padding included, takes the tap.
    Box(
        styled.clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (kind == BtnKind.SECONDARY_SMALL) 14.dp else 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (kind) {
            BtnKind.PRIMARY_BIG -> Text(label, color = c.capPriInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 21.6.sp)
            BtnKind.SECONDARY_SMALL -> Text(label, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 18.sp)
            BtnKind.GHOST -> Text(label, color = c.brandInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 19.2.sp)
        }
    }
}

// ─── step 1: phone ───

@Composable
private fun PhoneStep(u: LoginUi, a: LoginActions) {
    Step {
        Label("رقم موبايلك المسجّل عند الإدارة")
        Field(u.phoneInput, a.onPhone, large = false, placeholder = "09XXXXXXXX", keyboardType = KeyboardType.Phone)
        FieldError(u.phoneError)
        // While u.sending is true the label changes and the button is disabled, so onSend cannot
        // fire again until the state clears the flag.
        XButton(
            if (u.sending) "ثواني…" else "تحقق عبر واتساب",
            BtnKind.PRIMARY_BIG, enabled = !u.sending, onClick = a.onSend,
        )
        Note("منأكّد رقمك برسالة واتساب منك — الرقم لازم يكون مسجّل ككابتن.")
    }
}

// ─── step 2: WhatsApp ───

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WaStep(u: LoginUi, a: LoginActions) {
    Step {
        val c = Xgo.colors
        // A null phoneDisplay becomes an empty highlight, so the isolate marks are still emitted
        // around nothing.
        Label("أكّد رقمك ", u.phoneDisplay ?: "", " عبر واتساب")
        Text(
            buildAnnotatedString {
                append("اضغط الزر واختار واتساب (العادي أو الأعمال) — الرسالة جاهزة، اضغط ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("إرسال") }
                append(" وارجع لهون، منكمّل لحالنا.")
            },
            Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            color = c.ink2, fontSize = FontSize.sm, lineHeight = 21.sp,
        )

        // Main action of this step. Unlike the buttons in the row below, it always stays enabled.
        XButton("ارسل عبر واتساب", BtnKind.PRIMARY_BIG, onClick = a.onWaGo)

        // secondary row: "or open it from:" + 3 small buttons (wraps if tight)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimen.s2, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(Dimen.s2),
        ) {
            // The caption fills the full width, so FlowRow gives it a line of its own and the
            // three small buttons wrap onto the following lines, centred.
            Text("أو افتح من:", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = c.ink2, fontSize = FontSize.sm)
            XButton("واتساب", BtnKind.SECONDARY_SMALL, onClick = a.onWaApp)
            XButton("واتساب أعمال", BtnKind.SECONDARY_SMALL, onClick = a.onWaBiz)
            XButton("مشاركة…", BtnKind.SECONDARY_SMALL, onClick = a.onShare)
        }

        // The 19.6dp minimum height keeps room for the status even when waStatus is empty, so the
        // content below does not move when a status appears.
        Text(
            u.waStatus, Modifier.fillMaxWidth().heightIn(min = 19.6.dp),
            textAlign = TextAlign.Center,
            color = when (u.waTone) { WaTone.OK -> c.ink; WaTone.ERR -> c.danger; WaTone.NONE -> c.ink2 },
            fontSize = FontSize.sm,
            fontWeight = when (u.waTone) { WaTone.OK -> FontWeight.ExtraBold; WaTone.ERR -> FontWeight.Bold; WaTone.NONE -> FontWeight.Normal },
            lineHeight = 21.sp,
        )

        // ── fallbacks ──

        // 1) backup: enter the code sent over WhatsApp
        if (u.fallbackOpen) {
            Column(
                Modifier.fillMaxWidth().border(2.dp, c.lineStrong, RoundedCornerShape(Dimen.rMd)).padding(Dimen.s4, Dimen.s3),
                verticalArrangement = Arrangement.spacedBy(Dimen.s3), horizontalAlignment = Alignment.Start,
            ) {
                Label("اكتب الكود يلي بعتناه ع واتساب للرقم ", u.phoneDisplay ?: "")
                Field(u.fallbackInput, a.onFallbackInput, large = true, keyboardType = KeyboardType.Number)
                XButton(if (u.fallbackBusy) "ثواني…" else "ادخل", BtnKind.PRIMARY_BIG, enabled = !u.fallbackBusy, onClick = a.onFallbackGo)
            }
        }

        // 2) the number's WhatsApp is on another device: send the message there by hand
        Column(
            Modifier.fillMaxWidth().border(2.dp, c.lineStrong, RoundedCornerShape(Dimen.rMd)).padding(Dimen.s4, Dimen.s3),
            verticalArrangement = Arrangement.spacedBy(Dimen.s2), horizontalAlignment = Alignment.Start,
        ) {
            // The arrow swaps with u.manualOpen, and the whole header line is the tap target for
            // onToggleManual. The open state is kept in LoginUi, not here.
            Text(
                (if (u.manualOpen) "▼ " else "◀ ") + "واتساب رقمك على جهاز تاني؟",
                Modifier.fillMaxWidth().clickable(onClick = a.onToggleManual),
                color = c.ink2, fontSize = FontSize.lg, fontWeight = FontWeight.Bold, lineHeight = 25.5.sp,
            )
            if (u.manualOpen) {
                Text(
                    buildAnnotatedString {
                        append("ابعت هالرسالة متل ما هي من واتساب رقمك إلى الرقم ")
                        // The WhatsApp number is wrapped in isolate marks so it reads left to
                        // right inside the Arabic sentence. The colon after the closing mark
                        // follows the sentence direction.
                        append("\u2066")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(u.inbound?.waNumber ?: "") }
                        append("\u2069:")
                    },
                    Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                    color = c.ink2, fontSize = FontSize.sm, lineHeight = 21.sp,
                )
                // SelectionContainer lets the user select the message text by hand, as well as
                // copy it with the button below.
                SelectionContainer {
                    Text(
                        u.inbound?.text ?: "",
                        Modifier.fillMaxWidth()
                            .background(c.surface, RoundedCornerShape(Dimen.rSm))
                            .drawBehind {
                                // The dashed outline is 6dp dashes with 4dp gaps. It is drawn
                                // after the filled background in the chain, so the dashes are
                                // painted over the background.
                                drawRoundRect(
                                    color = c.lineStrong,
                                    cornerRadius = CornerRadius(Dimen.rSm.toPx()),
                                    style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                                )
                            }
                            .padding(Dimen.s3),
                        color = c.ink, fontSize = FontSize.lg, lineHeight = 25.5.sp,
                    )
                }
                // The Box holds the small copy button at the start edge at its own width, instead
                // of letting the column stretch it.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    XButton("نسخ الرسالة", BtnKind.SECONDARY_SMALL, onClick = a.onCopy)
                }
            }
        }

        // Both the label and the enabled state come from LoginUi, so this composable does no
        // countdown or rate counting of its own.
        XButton(u.sendMeLabel, BtnKind.GHOST, enabled = !u.sendMeDisabled, onClick = a.onSendMe)
        // "Change number" shows here and in the code step, and both call the same onChange.
        XButton("غيّر الرقم", BtnKind.GHOST, onClick = a.onChange)
    }
}

// ─── step 3: the code ───

@Composable
private fun OtpStep(u: LoginUi, a: LoginActions) {
    Step {
        Label("اكتب الكود يلي وصلك على ", u.phoneDisplay ?: "")
        Field(u.otpInput, a.onOtp, large = true, keyboardType = KeyboardType.Number)
        FieldError(u.otpError)
        XButton(if (u.otpBusy) "ثواني…" else "ادخل", BtnKind.PRIMARY_BIG, enabled = !u.otpBusy, onClick = a.onVerify)
        // The timer note is drawn only when u.timerText is non-empty. An empty string hides it
        // with no placeholder space left.
        if (u.timerText.isNotEmpty()) Note(u.timerText)
        // The resend button is shown only when LoginUi sets resendVisible, and it calls onResend,
        // not onSend.
        if (u.resendVisible) XButton("ابعتلي كود جديد", BtnKind.GHOST, onClick = a.onResend)
        XButton("غيّر الرقم", BtnKind.GHOST, onClick = a.onChange)
    }
}
