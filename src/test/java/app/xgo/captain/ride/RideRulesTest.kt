/*
 * Checks the pure ride rules with plain JUnit. RideLogic is checked for the primary and secondary
 * actions, receipts and their net amount, when closing without location is offered, when the
 * approach is refreshed and the Maps URL. NavMath covers route distances, projection, bearings,
 * spoken distances, arrows, speech bands and off-route limits. NavEngine runs with an injected
 * voice switch, speech sink, stop counter and clock, so speech and re-routing follow exact times.
 * Positions are built as metres north of a fixed point.
 */
package app.xgo.captain.ride

import app.xgo.captain.format.Fmt
import app.xgo.captain.rides.RidesWeek
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the ride jobs rest on (plain JUnit). */
class RideRulesTest {
    /**
     * 111194.92664455873 metres per degree matches a spherical Earth of radius 6,371,000 m, which
     * is why meters below agrees to 1e-6.
     */
    private val k = 1 / 111194.92664455873          // degrees of latitude per metre
    /**
     * A point m metres due north of latitude 33.5, longitude 36.3.
     */
    private fun north(m: Double) = LatLng(33.5 + m * k, 36.3)

    @Test fun primaryActionFollowsTheStatusAndTheStartStep() {
        assertEquals(RideAction.ARRIVED to "وصلت", RideLogic.primaryAction("ASSIGNED", true))
        // The boolean says whether a start step is used. With it, ARRIVED leads to START, and
        // without it ARRIVED goes straight to DONE.
        assertEquals(RideAction.START, RideLogic.primaryAction("ARRIVED", true)!!.first)
        assertEquals(RideAction.DONE, RideLogic.primaryAction("ARRIVED", false)!!.first)
        assertEquals(RideAction.DONE, RideLogic.primaryAction("IN_RIDE", true)!!.first)
        listOf("DONE", "CANCELLED", "DISPATCHING").forEach { assertNull(RideLogic.primaryAction(it, true)) }
        // the second "done" button only where the primary one isn't done already
        assertEquals(listOf(true, true, false, false, false),
            listOf("ASSIGNED" to true, "ARRIVED" to true, "ARRIVED" to false, "IN_RIDE" to true, "DONE" to true)
                .map { (s, start) -> RideLogic.secondaryDone(s, start) })
    }

    @Test fun receiptFromServerOrTextsSurvivesStorageAndNets() {
        val server = JSONObject("""{"fare":15000,"final_fare":14000,"commission":1400,"balance_after":48600,
            "closed_at":"2026-01-05 10:00:00","coupon_credit":2000,"discount_amount":2000,"fare_original":14000,
            "customer_pays":12000,"discount_label":"كوبون","no_gps":false}""")
        // A blank text is dropped from the receipt's texts.
        val r = RideLogic.receiptFrom(server, listOf("قبضت", " "))!!
        assertEquals(listOf("قبضت"), r.texts)
        assertEquals(12000L, r.split!!.pays)
        // With a split the net is what the customer pays, less the commission, plus the coupon
        // credit: 12,000 − 1,400 + 2,000 = 12,600.
        assertEquals(12000.0 - 1400 + 2000, RideLogic.receiptNet(r)!!, 0.0)
        // A receipt survives being stored as JSON and read back.
        assertEquals(r, RideLogic.receiptFromJson(r.toJson()))
        // without a split, the final fare counts; a non-number reads as missing
        val plain = RideLogic.receiptFrom(JSONObject("""{"fare":15000,"final_fare":"14000","commission":1500}"""), emptyList())!!
        assertNull(plain.finalFare)
        // final_fare is a string, so it reads as null, and the net falls back to fare less
        // commission: 15,000 − 1,500 = 13,500.
        assertEquals(13500.0, RideLogic.receiptNet(plain)!!, 0.0)
        // texts only: shown, but no amounts to net
        assertNull(RideLogic.receiptNet(RideLogic.receiptFrom(null, listOf("خلص"))!!))
        // With no server data and only blank texts there is no receipt at all.
        assertNull(RideLogic.receiptFrom(null, listOf(" ")))
    }

    @Test fun noGpsIsOfferedOnlyWhenAllowedUnderTheCapAndAfterRejectionOrLongLoss() {
        val now = 100_000L
        // A null first argument hides the option, and so does true in the last argument.
        assertFalse(RideLogic.noGpsVisible(null, true, null, now, false))
        assertFalse(RideLogic.noGpsVisible(true, true, null, now, true))
        // True as the second argument shows the option with no time given. Otherwise it shows only
        // once the third argument is at least 20,000 ms before now: 19,999 ms hides it and 20,000
        // ms shows it.
        assertTrue(RideLogic.noGpsVisible(true, true, null, now, false))
        assertFalse(RideLogic.noGpsVisible(true, false, now - 19_999, now, false))
        assertTrue(RideLogic.noGpsVisible(true, false, now - 20_000, now, false))
    }

    @Test fun approachIsRefreshedFirstThenEveryMinuteOrAfterAMove() {
        val p = north(0.0)
        // The first refresh is due as soon as there is a position, and never without one.
        assertTrue(RideLogic.approachDue(null, null, 0, p))
        assertFalse(RideLogic.approachDue(null, null, 0, null))
        // A move of 290 m within 59,999 ms is not enough. At 60,000 ms it is due even without a
        // move, and a 310 m move is due after 1 s.
        assertFalse(RideLogic.approachDue(0, p, 59_999, north(290.0)))
        assertTrue(RideLogic.approachDue(0, p, 60_000, p))
        assertTrue(RideLogic.approachDue(0, p, 1_000, north(310.0)))
    }

    @Test fun mapsLinkGoesToTheDropoffThroughThePickup() {
        val a = LatLng(33.5, 36.25); val b = LatLng(33.4, 36.2)
        val base = "https://www.google.com/maps/dir/?api=1&destination="
        // While ASSIGNED with a dropoff, the URL targets the dropoff with the pickup as a
        // waypoint, and coordinates have six decimals.
        assertEquals(base + "33.400000,36.200000&waypoints=33.500000,36.250000&travelmode=driving&dir_action=navigate",
            RideLogic.navUrl("ASSIGNED", a, b))
        // Without a dropoff, ASSIGNED targets the pickup, while IN_RIDE goes straight to the
        // dropoff or gives null.
        assertEquals(base + "33.500000,36.250000&travelmode=driving&dir_action=navigate", RideLogic.navUrl("ASSIGNED", a, null))
        assertEquals(base + "33.400000,36.200000&travelmode=driving&dir_action=navigate", RideLogic.navUrl("IN_RIDE", a, b))
        assertNull(RideLogic.navUrl("IN_RIDE", a, null))
    }

    @Test fun routeIndexAndProjectionMeasureAlongTheRoad() {
        // east lies 400 m east of north(300). A degree of longitude is shorter by the cosine of
        // the latitude, so the cumulative distances are 0, 300 and 700.
        val east = LatLng(33.5 + 300 * k, 36.3 + 400 / (111194.92664455873 * Math.cos(Math.toRadians(33.5 + 300 * k))))
        val ri = NavMath.indexRoute(listOf(north(0.0), north(300.0), east))
        assertEquals(listOf(0.0, 300.0, 700.0), ri.cum.map { Math.round(it).toDouble() })
        assertEquals(0.0, NavMath.indexRoute(emptyList()).total, 0.0)
        // beside the second leg, 20 m off it; past the end clamps to the total
        val (along, off, seg) = NavMath.project(ri, LatLng(33.5 + 320 * k, (36.3 + east.lng) / 2))
        assertEquals(500.0, along, 1.0); assertEquals(20.0, off, 0.5); assertEquals(1, seg)
        // A point past the last vertex clamps to the route's total of 700.
        assertEquals(700.0, NavMath.project(ri, LatLng(east.lat, east.lng + 0.001)).first, 1.0)
        assertEquals(0.0, NavMath.bearing(north(0.0), north(10.0)), 1e-6)
        // Due west is a bearing of 270 degrees.
        assertEquals(270.0, NavMath.bearing(LatLng(33.5, 36.3), LatLng(33.5, 36.29)), 0.01)
        assertEquals(300.0, NavMath.meters(north(0.0), north(300.0)), 1e-6)
    }

    @Test fun navWordsArrowsBandsAndOffRoute() {
        // 24 m gets the immediate word, 347 m is rounded to 350 m, 1,500 m gives 1.5 km and 2,000
        // m gives 2 km with no decimal.
        assertEquals(listOf("هلق", "بعد 350 م", "بعد 1.5 كم", "بعد 2 كم"), listOf(24.0, 347.0, 1500.0, 2000.0).map(NavMath::distSay))
        assertEquals(listOf("↶", "⟳", "↰", "↱", "↖", "↗", "↑"),
            listOf("U_TURN_LEFT", "ROUNDABOUT_LEFT", "TURN_LEFT", "SHARP_RIGHT", "MERGE", "FORK_RIGHT", "ARRIVE").map(NavMath::maneuverArrow))
        val said = mutableSetOf<String>()
        // The key joins the step's position of 500 with a band: 400 m away is far, 301 m gets
        // nothing, 300 m is mid and 60 m is near.
        assertEquals("500:far", NavMath.speakKey(500.0, 400.0, said))
        assertNull(NavMath.speakKey(500.0, 301.0, said))
        assertEquals("500:mid", NavMath.speakKey(500.0, 300.0, said))
        assertEquals("500:near", NavMath.speakKey(500.0, 60.0, said))
        // With no accuracy, 45 m off is still on the road. With accuracy 10, 46 m is off. With
        // accuracy 50 the limit rises to 60 m.
        assertFalse(NavMath.offRoute(45.0, null)); assertTrue(NavMath.offRoute(46.0, 10))
        assertFalse(NavMath.offRoute(60.0, 50)); assertTrue(NavMath.offRoute(61.0, 50))
    }

    @Test fun navEngineGuidesSpeaksOnceArrivesAndReroutes() {
        val spoken = mutableListOf<String>()
        var voice = true; var stopped = 0; var now = 1_000_000L
        val nav = NavEngine({ voice }, { spoken += it }, { stopped++ }, { now })
        // Before setOn the engine gives no heading and no re-route.
        assertEquals(null to false, nav.tick(north(0.0), null, 5, "وصلت"))
        nav.setOn(true)
        assertEquals(listOf("يلا، منبلّش"), spoken)
        val steps = listOf(NavStep(north(1000.0).lat, 36.3, "وصلت عند الزبون", "ARRIVE", 0.0),
            NavStep(north(500.0).lat, 36.3, "لف يمين", "TURN_RIGHT", 500.0))
        nav.setRoute(listOf(north(0.0), north(1000.0)), steps)
        // no GPS heading: the road's bearing
        assertEquals(0.0, nav.tick(north(0.0), null, 5, "وصلت").first!!, 1e-6)
        assertEquals(NavBanner("↱", "بعد 500 م", "لف يمين", null), nav.banner)
        // A GPS heading of 90 is returned as it is. At 150 m the turn is 350 m ahead, and the step
        // after it shows as the then-arrow.
        assertEquals(90.0, nav.tick(north(150.0), 90.0, 5, "وصلت").first!!, 0.0)
        assertEquals(NavBanner("↱", "بعد 350 م", "لف يمين", "بعدها ↑"), nav.banner)
        nav.tick(north(480.0), null, 5, "وصلت")
        nav.tick(north(493.0), null, 5, "وصلت")   // within 8 m of the turn: the next step
        assertEquals("وصلت عند الزبون", nav.banner!!.text)
        nav.tick(north(995.0), null, 5, "وصلت")
        nav.tick(north(996.0), null, 5, "وصلت")
        // Near the final step's point the banner switches to the arrival flag with the given
        // arrival text.
        assertEquals(NavBanner("🏁", "وصلت", "وصلت", null), nav.banner)
        // Each phrase is spoken once: the start, the turn announced at the start, the turn itself,
        // the destination 507 m past the turn spoken as 510 m, and the arrival.
        assertEquals(listOf("يلا، منبلّش", "بعد 500 م، لف يمين", "لف يمين", "بعد 510 م، وصلت عند الزبون", "وصلت"), spoken)
        // off the road: a re-route after 8 s, then not again within 20 s
        val off = LatLng(north(500.0).lat, 36.3 + 0.001)
        // Off the road from 0 s, a re-route comes at 9 s after 8 s off it, none at 18 s or 27 s
        // within 20 s of that, and another at 30 s.
        val reroutes = listOf(0L, 9_000, 18_000, 27_000, 30_000).map { now = 1_000_000 + it; nav.tick(off, null, 5, "وصلت").second }
        assertEquals(listOf(false, true, false, false, true), reroutes)
        voice = false; spoken.clear()
        nav.setOn(false); nav.setOn(true)
        // With voice off, turning off calls stop once and turning on again says nothing.
        assertEquals(1, stopped); assertTrue(spoken.isEmpty())
    }

    @Test fun ridesWeekReadsRowsWithTheirFallbacks() {
        val w = RidesWeek.parse(JSONObject("""{"week":2,"label":"a|b","has_more":true,"rows":[
            {"id":1,"final_price":12000,"fare":11000,"price":10000,"status":"DONE","closed_at":"2026-01-05 10:00:00",
             "created_at":"2026-01-04 10:00:00","stars":4,"commission":1200},
            {"id":2,"final_price":null,"fare":9000.9,"price":8000,"status":"DONE","done_at":"2026-01-06 10:00:00"},
            {"id":3,"price":"7000","status":"CANCELLED","created_at":"2026-01-07 10:00:00"}]}"""))
        assertEquals(Triple(2, "a|b", true), Triple(w.week, w.label, w.hasMore))
        // The fare uses final_price first, then fare cut to a whole number (9,000.9 gives 9,000),
        // then price read from a string.
        assertEquals(listOf(12000L, 9000L, 7000L), w.rows.map { it.fare })
        // The time comes from closed_at, then done_at, then created_at.
        assertEquals(listOf("2026-01-05 10:00:00", "2026-01-06 10:00:00", "2026-01-07 10:00:00").map(Fmt::parseServerTime), w.rows.map { it.at })
        assertEquals(listOf(4, null, null), w.rows.map { it.stars })
        assertEquals(listOf(1200L, null, null), w.rows.map { it.commission })
        val empty = RidesWeek.parse(JSONObject())
        // An empty object gives week 0, no more pages, no label and no rows.
        assertEquals(listOf(0, false, null, 0), listOf(empty.week, empty.hasMore, empty.label, empty.rows.size))
    }
}
