/*
 * Checks WalletLogic and ShopContests against fixed cases: which phone forms count as Syrian
 * mobiles, which receipt files are refused and with what exact message, how transactions fold into
 * per-day nets and how those nets become chart bars, and which strings SHOP_RE accepts. JUnit 4
 * makes a new instance for each test, so a StandIn server is started per test and stopped after
 * it, though only the shop-code test reads from it.
 */
package app.xgo.captain.wallet

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xgo.standin.StandIn

class WalletRulesTest {
    private val server = StandIn().start()
    @After fun stop() = server.stop()

    @Test fun syrianMobileForms() {
        listOf("0912345678", " 0991234567 ", "+963912345678", "00963912345678", "963912345678").forEach {
            assertTrue(it, WalletLogic.looksLikeSyrianMobile(it))
        }
        // Surrounding spaces pass above but inner spaces fail here, as do an 08 prefix, nine or
        // eleven digits, a 0 after the country code, and the empty string.
        listOf("0812345678", "091234567", "09123456789", "+9630912345678", "0912 345 678", "").forEach {
            assertFalse(it, WalletLogic.looksLikeSyrianMobile(it))
        }
    }

    @Test fun receiptChecks() {
        // 1 MiB, 1,048,576 bytes, the receipt size limit these cases probe.
        val mib = 1L shl 20
        // A .bin name still passes with a PDF MIME type, and an upper-case .PDF name passes with
        // no MIME type, even at exactly 1 MiB.
        assertNull(WalletLogic.receiptFileError("r.bin", "application/pdf", 10))
        assertNull(WalletLogic.receiptFileError("WASL.PDF", null, mib))
        assertEquals("الملف لازم يكون PDF — صدّر الوصل من شام كاش كـPDF", WalletLogic.receiptFileError("r.jpg", "image/jpeg", 10))
        assertEquals("الملف فاضي", WalletLogic.receiptFileError("r.pdf", "application/pdf", 0))
        assertEquals("الوصل كبير (1.5MB) — الحد 1MB", WalletLogic.receiptFileError("r.pdf", "application/pdf", mib + mib / 2))
        // One byte over the limit is refused and printed as 1.0, so the size is shown to one
        // decimal place.
        assertEquals("الوصل كبير (1.0MB) — الحد 1MB", WalletLogic.receiptFileError("r.pdf", "application/pdf", mib + 1))
    }

    @Test fun dailyNetsAndChartBars() {
        fun row(amount: Long, at: String) = TxRow(amount, "x", 0, at, null)
        val days = WalletLogic.dailyNets(listOf(row(-300, "2025-03-02 09:00"), row(1000, "2025-03-01 10:00"),
            row(500, "2025-03-02 20:00"), row(-200, "2025-03-01 11:00"), row(-100, "2025-03-03 08:00"))) { it.take(10) }
        // Rows are grouped by the key lambda (the first 10 characters) and come out in day order
        // whatever the input order: 1000 − 200 = 800, −300 + 500 = 200, −100.
        assertEquals(listOf(DayNet("2025-03-01", 800), DayNet("2025-03-02", 200), DayNet("2025-03-03", -100)), days)

        // The span is 800 − (−100) = 900 over an inner height of 120 − 2·10 = 100, so the zero
        // line sits at 10 + 800/900·100 ≈ 98.9.
        val (zero, bars) = WalletLogic.chartBars(days, 316.0, 120.0, 10.0)
        assertEquals(10 + 800.0 / 900 * 100, zero, 1e-9)        // gains above the line, losses below, on one scale
        assertEquals(listOf(800.0 / 900 * 100, 200.0 / 900 * 100, 100.0 / 900 * 100), bars.map { it.h })
        assertEquals(zero - bars[0].h, bars[0].y, 1e-9)
        assertEquals(zero, bars[2].y, 1e-9)
        // Every bar is 26 wide and lies inside the padded box, x 10 to 306 and y 10 to 110.
        assertTrue(bars.all { it.w == 26.0 && it.x >= 10 && it.x + it.w <= 306 && it.y >= 10 && it.y + it.h <= 110 })
        assertTrue(bars.zipWithNext().all { (a, b) -> a.x < b.x })
        val flat = WalletLogic.chartBars(listOf(DayNet("d", 0)), 100.0, 50.0, 5.0)
        assertEquals(1.5, flat.second.single().h, 0.0)          // a zero day still shows a sliver
        assertEquals(2.0, WalletLogic.chartBars(List(100) { DayNet("$it", 1) }, 100.0, 50.0, 5.0).second[0].w, 0.0)
    }

    @Test fun shopCodePattern() {
        val re = ShopContests.SHOP_RE
        // The server's code must match the pattern whole, and find() must pull it out of a URL
        // query.
        assertTrue(re.matches(server.shopCode))
        assertEquals(server.shopCode, re.find("https://xgo.example/s?c=${server.shopCode}&x=1")?.value)
        listOf("XGO1.1.ABCDEFGHJKLM", "XGOS1.7.1.ABCDEFGHJKL", "XGOS1..1.ABCDEFGHJKLM", "XGOS1.7.1234567.ABCDEFGHJKLM")
            .forEach { assertFalse(it, re.matches(it)) }
    }
}
