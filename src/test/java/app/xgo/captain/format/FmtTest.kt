/*
 * Checks Fmt's phone, server-time, money, distance and age formatting on fixed inputs.
 */
package app.xgo.captain.format

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FmtTest {
    @Test fun phonesNormalizeFromEveryFormAndArabicDigits() {
        // normalizePhone returns the international form and the local 09 form as a pair.
        val want = "963912345678" to "0912345678"
        listOf("0912345678", "+963 912-345-678", "00963912345678", "912345678", "٠٩١٢٣٤٥٦٧٨").forEach {
            assertEquals(it, want, Fmt.normalizePhone(it))
        }
        // A number starting 08 gives null.
        assertNull(Fmt.normalizePhone("0812345678"))
        assertEquals("123", Fmt.displayPhone("123"))
    }

    @Test fun serverTimesAreUtcShownInDamascus() {
        // A server time without a zone is read as UTC, so 21:05 UTC equals 00:05 at +03:00 and
        // both the 12-hour time and the Syria day key fall on the next day.
        val ms = Fmt.parseServerTime("2026-07-10 21:05:00")!!
        assertEquals(Fmt.parseServerTime("2026-07-11T00:05:00+03:00"), ms)
        assertEquals("12:05 ص", Fmt.time12(ms))
        assertEquals("2026-07-11", Fmt.syriaDayKey(ms))
        assertNull(Fmt.parseServerTime("yesterday"))
    }

    @Test fun numbersMoneyAndDistances() {
        // A negative amount uses the U+2212 minus sign and rounds to a whole pound with thousands
        // separators, and NaN shows a dash.
        assertEquals("\u22121,250 ل.س", Fmt.money(-1250.4))
        assertEquals("—", Fmt.money(Double.NaN))
        // Under 1 km shows metres rounded to 10, so 347 becomes 350; 2.46 km keeps one decimal and
        // 12.4 km keeps none.
        assertEquals("350 م", Fmt.dist(0.347))
        assertEquals("2.5 كم", Fmt.dist(2.46))
        assertEquals("12 كم", Fmt.dist(12.4))
        assertEquals("1 س", Fmt.age(3700.0))
    }
}
