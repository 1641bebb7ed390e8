/*
 * Checks two helpers with no Android setup: CODE_RE, which must find a customer code inside a
 * scanned link or bare text while refusing short tails and shop codes, and noteAgo, which turns a
 * note's time stamp into a relative age against the clock value it is given.
 */
package app.xgo.captain.safety

import app.xgo.captain.safety.Safety.Companion.CODE_RE
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SafetyRulesTest {
    @Test fun customerCodePattern() {
        assertEquals("XGO1.12.Ab_-0123456z", CODE_RE.find("https://xgo.example/u/XGO1.12.Ab_-0123456z?x=1")!!.value)
        assertEquals("XGO1U.2.ABCDEFGHJKLM", CODE_RE.find("XGO1U.2.ABCDEFGHJKLM")!!.value)
        // A five-character tail finds no match, while both accepted tails have twelve characters.
        assertNull(CODE_RE.find("XGO1.12.short"))
        assertFalse(CODE_RE.containsMatchIn("XGOS1.7.1.ABCDEFGHJKLM")) // a shop's code
    }

    @Test fun noteAges() {
        val now = Instant.parse("2026-03-10T12:00:00Z").toEpochMilli()
        // 29 s back still reads as now; 31 s back, checked below, already shows one minute.
        assertEquals("هلق", noteAgo("2026-03-10 11:59:31", now))
        assertEquals("هلق", noteAgo("2026-03-10 12:05:00", now))   // a clock ahead is "now", not negative
        assertEquals("قبل 1 دقيقة", noteAgo("2026-03-10 11:59:29", now))
        // An ISO instant ending in Z parses as well as the space-separated form.
        assertEquals("قبل 59 دقيقة", noteAgo("2026-03-10T11:01:00Z", now))
        // The offset is applied before subtracting, and 1.5 hours shows as 2, not 1.
        assertEquals("قبل 2 ساعة", noteAgo("2026-03-10T13:30:00+03:00", now)) // 90 minutes
        assertEquals("قبل 2 يوم", noteAgo("2026-03-08 12:00:00", now))
        // Unparsable text yields an empty string rather than an exception.
        assertEquals("", noteAgo("yesterday", now))
    }
}
