package app.xgo.captain.theme

import androidx.compose.ui.graphics.Color

/**
 * Holds one full palette as plain Color values plus an isDark flag. Because it is a data class,
 * two palettes compare equal when every field matches, and copy() can derive a variant that
 * overrides a few fields and keeps the rest.
 */
data class XgoColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val ink: Color,
    val ink2: Color,
    val line: Color,
    val lineStrong: Color,
    val brand: Color,
    val brandInk: Color,
    val onBrand: Color,
    val block: Color,
    val onBlock: Color,
    val blockBrand: Color,
    val ok: Color,
    val warn: Color,
    val danger: Color,
    val info: Color,
    val okSoft: Color,
    val warnSoft: Color,
    val dangerSoft: Color,
    val infoSoft: Color,
    val focus: Color,
    val scrim: Color,
    val capPriBg: Color,
    val capPriInk: Color,
    val capDangerBg: Color,
    val capDangerInk: Color,
    val sbInk2: Color,
    val drHeadLine: Color,
    val isDark: Boolean,
) {
    /**
     * The two palettes below are the only instances built here. No field has a default, so a new
     * field must be supplied in both or neither will compile.
     */
    companion object {
        /**
         * Each literal is ARGB with alpha in the top byte. Every entry is fully opaque except
         * scrim, whose 0x61 alpha is 97/255 (about 38%) over the ink color, so content beneath
         * still shows. capPriBg repeats brand, capPriInk repeats onBrand, and capDangerBg matches
         * danger.
         */
        val Light = XgoColors(
            bg = Color(0xFFF7F2E8), surface = Color(0xFFFFFFFF), surface2 = Color(0xFFF1EADC),
            ink = Color(0xFF1A2233), ink2 = Color(0xFF6B6455),
            line = Color(0xFFEFE7D6), lineStrong = Color(0xFFC9BFA9),
            brand = Color(0xFFD4A437), brandInk = Color(0xFF8A6410), onBrand = Color(0xFF1A2233),
            block = Color(0xFFFFFFFF), onBlock = Color(0xFF1A2233), blockBrand = Color(0xFFB8862B),
            ok = Color(0xFF2E9E62), warn = Color(0xFF8A5A00),
            danger = Color(0xFFE5484D), info = Color(0xFF3D6E9E),
            okSoft = Color(0xFFE7F5EC), warnSoft = Color(0xFFFFF1CC),
            dangerSoft = Color(0xFFFBEBE8), infoSoft = Color(0xFFEAF0F6),
            focus = Color(0xFF8A6410), scrim = Color(0x611A2233),
            capPriBg = Color(0xFFD4A437), capPriInk = Color(0xFF1A2233),
            capDangerBg = Color(0xFFE5484D), capDangerInk = Color(0xFFFFFFFF),
            sbInk2 = Color(0xFF6B6455), drHeadLine = Color(0xFFEFE7D6), isDark = false,
        )
        /**
         * Here scrim is black at 0x99 alpha, 153/255 = 60%, denser than in Light. capDangerBg
         * reuses dangerSoft with danger as its ink, the reverse of Light's solid danger fill with
         * white text.
         */
        val Dark = XgoColors(
            bg = Color(0xFF000000), surface = Color(0xFF121212), surface2 = Color(0xFF1C1A15),
            ink = Color(0xFFF5F1E6), ink2 = Color(0xFFA69F8E),
            line = Color(0xFF2A2721), lineStrong = Color(0xFF6B6352),
            brand = Color(0xFFD4AF37), brandInk = Color(0xFFE5C158), onBrand = Color(0xFF0A0A0A),
            block = Color(0xFF0A0A0A), onBlock = Color(0xFFF2EFEA), blockBrand = Color(0xFFD4AF37),
            ok = Color(0xFF4CB782), warn = Color(0xFFE5C158),
            danger = Color(0xFFE07A62), info = Color(0xFF7BA7CE),
            okSoft = Color(0xFF13291E), warnSoft = Color(0xFF2B230C),
            dangerSoft = Color(0xFF331A15), infoSoft = Color(0xFF152331),
            focus = Color(0xFFE5C158), scrim = Color(0x99000000),
            capPriBg = Color(0xFFD4AF37), capPriInk = Color(0xFF0A0A0A),
            capDangerBg = Color(0xFF331A15), capDangerInk = Color(0xFFE07A62),
            sbInk2 = Color(0xFFB1AFAB), drHeadLine = Color(0xFF2A2A29), isDark = true,
        )
    }
}
