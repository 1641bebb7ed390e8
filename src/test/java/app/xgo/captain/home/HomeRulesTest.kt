/*
 * Checks the pure rules behind the offers and shift screens without Android: Rules for feeds,
 * offer countdowns and GPS health, FrameText for status texts and banners, and PointQueue for
 * queuing and sending shift points. Each test builds plain state and calls the rule with fixed
 * millisecond clocks, so every expected number below follows straight from the inputs.
 */
package app.xgo.captain.home

import app.xgo.captain.core.Config
import app.xgo.captain.core.FeedResponse
import app.xgo.captain.core.Offer
import app.xgo.captain.core.Rules
import app.xgo.captain.core.State
import app.xgo.captain.frame.FrameState
import app.xgo.captain.frame.FrameText
import app.xgo.captain.frame.GpsHealth
import app.xgo.captain.frame.ShiftPhase
import app.xgo.captain.frame.Tone
import app.xgo.captain.shift.DrainResult
import app.xgo.captain.shift.MemoryPointStore
import app.xgo.captain.shift.PointQueue
import app.xgo.captain.shift.QueuedPoint
import app.xgo.captain.shift.SendResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under the offers and shift jobs. */
class HomeRulesTest {
    /**
     * Every built offer is DISPATCHING and otherwise alike; time is the server clock and config
     * holds the server's settings.
     */
    private fun feed(vararg ids: Long, time: String? = null, config: JSONObject? = null) = FeedResponse(
        ids.map { Offer(it, "DISPATCHING", null, null, 1000, null, null, "2026-01-01 10:00:00", null, null, null, null) },
        null, null, time, null, null, null, false, config)

    @Test fun applyFeedCountsOnlyLaterOffersAsNewAndLetsHiddenOnesBackAfterThreeMinutes() {
        // The first feed is a baseline, so its offers are marked seen but none counts as fresh.
        val first = Rules.applyFeed(State(), feed(1, 2), 1_000_000)
        assertEquals(emptyList<Long>(), first.fresh)
        assertFalse(Rules.isFresh(first.state, 1, 1_000_000))
        // Offer 2 was hidden 1,000 ms before the next feed at 1,001,000 and offer 9 was hidden
        // 180,000 ms (three minutes) before it, so 9 comes back and 2 stays hidden.
        val s = first.state.copy(hidden = mapOf(2L to 1_000_000L, 9L to 821_000L))
        val next = Rules.applyFeed(s, feed(1, 2, 3, 9, time = "1970-01-01 00:16:42"), 1_001_000)
        assertEquals(listOf(3L, 9L), next.fresh)
        assertEquals(listOf(1L, 3L, 9L), next.state.feed.offers.map { it.id })
        assertEquals(setOf(2L), next.state.hidden.keys)
        assertEquals(first.state.seen[1], next.state.seen[1])
        // Offer 3 was first seen at 1,001,000 and stays fresh for just under 10 s: true at
        // 1,010,999 and false at 1,011,000.
        assertTrue(Rules.isFresh(next.state, 3, 1_010_999))
        assertFalse(Rules.isFresh(next.state, 3, 1_011_000))
        // A server time of 00:16:42 is 1,002,000 ms against a local 1,001,000, which makes a skew
        // of 1,000.
        assertEquals(1_000L, next.state.skew)
    }

    @Test fun applyFeedMergesServerConfigOverTheCurrentOne() {
        val s = State(config = Config(8.0, 20.0, 600.0, 0.0, 15.0))
        // Only slide_ms is taken, so only the 600 becomes 900; offer_seconds given as a string and
        // a negative decline_penalty leave their fields as they were.
        val c = Rules.applyFeed(s, feed(config = JSONObject().put("slide_ms", 900).put("offer_seconds", "40").put("decline_penalty", -5)), 1).state.config
        assertEquals(Config(8.0, 20.0, 900.0, 0.0, 15.0), c)
    }

    @Test fun offerLeftCorrectsSkewAndCapsTheBar() {
        val exp = "1970-01-01 00:00:20"
        // An expiry at 20,000 ms with now at 12,700 leaves 7,300 ms, shown as 8 s, with a bar of
        // 7,300 / 20,000 = 0.365. A skew of 2,000 leaves 5,300 ms, shown as 6.
        assertEquals(8 to 0.365f, Rules.offerLeft(exp, 12_700, 0, 20.0))
        assertEquals(6, Rules.offerLeft(exp, 12_700, 2_000, 20.0)!!.first)
        // Past expiry the result is 0 with an empty bar.
        assertEquals(0 to 0f, Rules.offerLeft(exp, 25_000, 0, 20.0))
        // An offer length of 0 falls back to 15 s for the bar, while a 3 s length would give more
        // than 1 and is capped.
        assertEquals(7300f / 15000f, Rules.offerLeft(exp, 12_700, 0, 0.0)!!.second, 1e-6f)
        assertEquals(1f, Rules.offerLeft(exp, 12_700, 0, 3.0)!!.second)
        // An expiry that cannot be parsed gives null.
        assertNull(Rules.offerLeft("soon", 0, 0, 20.0))
    }

    @Test fun gpsHealthAndFrameTexts() {
        // An accuracy of up to 50 m, or none at all, is OK, and 51 is weak.
        assertEquals(listOf(GpsHealth.OK, GpsHealth.OK, GpsHealth.WEAK), listOf(null, 50, 51).map(Rules::gpsHealthOf))
        val on = FrameState(shift = ShiftPhase.ON, shiftAcc = 12.0, posAcc = 99.0, offers = 3)
        assertEquals("GPS ممتاز، دقة 12 م", FrameText.shiftTexts(on).sub)
        assertEquals(Tone.WARN, FrameText.shiftTexts(on.copy(gps = GpsHealth.WEAK)).dot)
        assertEquals("GPS ضاع — عم ندوّر عليه", FrameText.shiftTexts(on.copy(gps = GpsHealth.LOST)).sub)
        assertEquals("إذن الموقع مقفول", FrameText.shiftTexts(on.copy(gps = GpsHealth.DENIED)).sub)
        // Being offline takes the line over from the denied text.
        assertEquals("بلا إنترنت — النقاط محفوظة ورح تنبعت", FrameText.shiftTexts(on.copy(online = false, gps = GpsHealth.DENIED)).sub)
        assertEquals("3 طلبات جديدة", FrameText.homeTitle(on))
        assertEquals("عندك مشوار شغّال", FrameText.homeTitle(on.copy(activeRideId = 5)))
        assertEquals(listOf("gps"), FrameText.banners(on.copy(gps = GpsHealth.DENIED), 0).map { it.id })
        // No stale banner before the first good poll; after it, one with the retry action.
        assertEquals(emptyList<String>(), FrameText.banners(on.copy(feedStale = true), 0).map { it.id })
        // With the last good poll at 0 and now at 90,000, the stale banner carries the retry
        // action.
        assertEquals("جرّب هلق", FrameText.banners(on.copy(feedStale = true, lastFeedOkAt = 0), 90_000).single().action)
        val err = FrameText.banners(FrameState(shiftError = "مرفوض", shiftDenied = true), 0).single()
        assertEquals("shift-err" to "هيك بتفعّله", err.id to err.action)
    }

    private fun pt(shift: Long, seq: Long) = QueuedPoint(shift, seq, 33.5, 36.3, 10, null, seq)

    @Test fun pointQueueDrainsOldestFirstAndStopsAtRetryOrNoShift() = runBlocking {
        // nextSeq gives 5 for (4, 2), 9 for (null, 9) and 0 when both are null.
        assertEquals(listOf(5L, 9L, 0L), listOf(PointQueue.nextSeq(4, 2), PointQueue.nextSeq(null, 9), PointQueue.nextSeq(null, null)))
        val q = MemoryPointStore()
        listOf(pt(1, 2), pt(1, 0), pt(1, 1), pt(7, 0)).forEach(q::put)
        val tried = mutableListOf<Long>()
        // Sending by seq returns 0 OK, 1 DROP and 2 RETRY. Shift 1 drains oldest first whatever
        // the insert order and stops at the retry, leaving seq 2 queued with counts of 1 and 1.
        val res = PointQueue.drain(q, 1) { p -> tried += p.seq; listOf(SendResult.OK, SendResult.DROP, SendResult.RETRY)[p.seq.toInt()] }
        assertEquals(listOf(0L, 1L, 2L), tried)
        assertEquals(DrainResult(1, 1, "retry"), res)
        assertEquals(listOf(2L), q.list(1).map { it.seq })
        // NO_SHIFT clears the queue, including the point of shift 7, and reports zero counts.
        assertEquals(DrainResult(0, 0, "no_shift"), PointQueue.drain(q, 1) { SendResult.NO_SHIFT })
        assertTrue(q.list(1).isEmpty() && q.list(7).isEmpty())
    }

    @Test fun pointQueueKeepsTheNewestUpToTheCap() {
        val q = MemoryPointStore()
        (0L..4L).forEach { PointQueue.enqueue(q, pt(1, it), max = 3) }
        assertEquals(listOf(2L, 3L, 4L), q.list(1).map { it.seq })
    }
}
