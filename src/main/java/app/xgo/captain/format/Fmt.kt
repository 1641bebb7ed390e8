package app.xgo.captain.format

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Одна точка правды для формата: цифры — латинские 0-9, тысячи "1,250",
 * телефоны 963XXXXXXXXX → 0XXXXXXXXX; даты/время — Дамаск
 * (фиксированно UTC+3). Отрицательное — настоящий минус U+2212.
 * Время — 12-часное «ч:мм م/ص».
 */
object Fmt {

    fun num(n: Double): String {
        // Rounding happens before abs, and the sign comes from n. For example, −1250.4 becomes
        // "−1,250".
        val v = kotlin.math.abs(Math.round(n))
        val s = "%,d".format(Locale.US, v)
        return if (n < 0) "\u2212$s" else s
    }

    fun num(n: Long) = num(n.toDouble())
    fun num(n: Int) = num(n.toDouble())

    fun money(n: Number?): String {
        n ?: return "—"
        // NaN and ±Infinity show as a dash, like null.
        if (!kotlin.math.abs(n.toDouble()).isFinite()) return "—"
        return "${num(n.toDouble())} ل.س"
    }

    /** «قبل X د» — X ≥ 0. */
    fun ago(sec: Double): String {
        // Negative input clamps to 0, and seconds are floored. For example, 125.9 gives "قبل 2 د".
        val s = maxOf(0L, kotlin.math.floor(sec).toLong())
        return when {
            s < 60 -> "قبل $s ث"
            s < 3600 -> "قبل ${s / 60} د"
            else -> "قبل ${s / 3600} س"
        }
    }

    // ── Дамаск (UTC+3) — единая точка парсинга серверного времени ──
    private const val SY_OFFSET_MS = 3L * 3600_000L

    /** "yyyy-MM-dd HH:mm:ss" / ISO → epoch ms | null. */
    fun parseServerTime(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        // Штамп без смещения считается UTC: ' ' → 'T' и "Z" в конце,
        // чтобы его приняли Instant/OffsetDateTime; со смещением — как есть.
        val hasOffset = Regex("[zZ]$|[+-]\\d\\d:?\\d\\d$").containsMatchIn(ts)
        // A stamp without an offset gets 'T' and a trailing "Z", so it is parsed as UTC.
        val iso = if (hasOffset) ts else ts.replace(' ', 'T') + "Z"
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
    }

    /**
     * A fixed +3 h shift read back in UTC, with no daylight-saving rules. For example, 12:00Z
     * becomes 15:00.
     */
    private fun toSyriaTime(ms: Long): ZonedDateTime =
        Instant.ofEpochMilli(ms + SY_OFFSET_MS)
            .atZone(ZoneOffset.UTC)

    /** 12-часное «ч:мм م/ص» (Дамаск). null → "". */
    fun time12(ms: Long?): String {
        ms ?: return ""
        val t = toSyriaTime(ms)
        val h24 = t.hour
        val h = h24 % 12
        // Hour 0 shows as 12 and hour 13 as 1, so 00:05 becomes "12:05 ص".
        val h12 = if (h == 0) 12 else h
        val mi = t.minute.toString().padStart(2, '0')
        val m = if (h24 >= 12) "م" else "ص"
        return "$h12:$mi $m"
    }

    /**
     * Дата «dd/MM[/yyyy]» в зоне Дамаска. Год показываем только если он
     * отличается от года момента now (тоже в зоне Дамаска). null → "".
     */
    fun dayMonth(ms: Long?, now: Long = System.currentTimeMillis()): String {
        ms ?: return ""
        val t = toSyriaTime(ms)
        val y = t.year
        val yy = if (y != toSyriaTime(now).year) "/$y" else ""
        return String.format("%s/%s%s", t.dayOfMonth.toString().padStart(2, '0'),
            // Locale.US — цифры только латинские.
            String.format(Locale.US, "%02d", t.monthValue), yy)
    }

    /** Компактная «дата время» для списков/деталей: «10/07 2:05 م». null → "". */
    fun dateTimeCompact(ms: Long?, now: Long = System.currentTimeMillis()): String {
        ms ?: return ""
        return "${dayMonth(ms, now)} ${time12(ms)}"
    }

    /** Дата и время в зоне Дамаска, компактно. */
    fun syria(ms: Long?): String = dateTimeCompact(ms)

    // ── телефон ──
    /** Арабо-индийские ٠‑٩ и персидские ۰‑۹ → ascii 0-9. */
    private fun westernDigits(s: String): String = buildString {
        // Shifting by 0x30 maps both ranges onto ASCII digits: 0x0660−0x0630 = 0x30 ('0'), and
        // 0x06F0−0x06C0 = 0x30.
        for (c in s) {
            val code = c.code
            append(
                if (code in 0x0660..0x0669) (code - 0x0630).toChar()
                else if (code in 0x06F0..0x06F9) (code - 0x06C0).toChar()
                else c
            )
        }
    }

    @Suppress("MagicNumber")
    fun normalizePhone(raw: String): Pair<String, String>? {
        val d = westernDigits(raw).replace(Regex("[\\s\\-()]"), "")
        // Every accepted form must end in 9 plus eight digits. For example, "+963 912-345-678"
        // gives ("963912345678", "0912345678"). Anything else returns null.
        val core = Regex("^0(9\\d{8})$").find(d)
            ?: Regex("^\\+963(9\\d{8})$").find(d)
            ?: Regex("^00963(9\\d{8})$").find(d)
            ?: Regex("^963(9\\d{8})$").find(d)
            ?: Regex("^(9\\d{8})$").find(d)
            ?: return null
        val nine = core.groupValues[1]
        return ("963" + nine) to ("0" + nine)
    }

    fun displayPhone(p: String?): String {
        if (p.isNullOrEmpty()) return "—"
        // Numbers that fail normalization are shown exactly as given.
        return normalizePhone(p)?.second ?: p
    }

    // ── расстояние / возраст ──
    /** Расстояние по большому кругу, км. */
    fun haversineKm(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6371.0
        val dlat = Math.toRadians(bLat - aLat)
        val dlon = Math.toRadians(bLng - aLng)
        val x = sin(dlat / 2) * sin(dlat / 2) +
                cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
                (sin(dlon / 2) * sin(dlon / 2))
        // Capping at 1.0 keeps asin in its domain when rounding pushes sqrt(x) slightly above 1.
        return 2 * r * asin(minOf(1.0, sqrt(x)))
    }

    @Suppress("MagicNumber")
    fun dist(km: Double?): String {
        if (km == null || !km.isFinite() || km < 0) return "—"
        if (km < 1) {
            // Metres are rounded to tens, with a floor of 10. For example, 0.347 km gives 350 م
            // and 0.004 km gives 10 م.
            val m = maxOf(10L, Math.round(km * 1000 / 10) * 10)
            return "$m م"
        }
        // km ≥ 10 округляем до целых; 1-9,9 км — с одной дробной,
        // но срезаем хвостовой 0.
        val v = if (km >= 10) "${Math.round(km)}"
        else BigDecimal(km).setScale(1, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()
        return "$v كم"
    }

    /** М:СС, от часа — «Ч س». */
    fun age(sec: Double): String {
        val s = maxOf(0L, kotlin.math.floor(sec).toLong())
        return if (s >= 3600) "${s / 3600} س"
        else "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** «день» в зоне Дамаска — не зависит от часовой зоны устройства. */
    fun syriaDayKey(ms: Long): String =
        toSyriaTime(ms).toLocalDate().toString()
}
