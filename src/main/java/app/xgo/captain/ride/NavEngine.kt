/*
 * Drives turn-by-turn guidance: setRoute builds a plan with NavMath, and each tick updates the
 * camera heading, rebuilds the banner, speaks due prompts and decides on a re-route. tick does
 * nothing until setOn(true), and without a plan it only tracks heading. Voice output goes through
 * say, which checks both on and voiceOn, and the injected clock drives the re-route timers.
 */
package app.xgo.captain.ride

class NavEngine(
    private val voiceOn: () -> Boolean, private val speak: (String) -> Unit, private val stopSpeak: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    var on = false; private set
    private var plan: NavPlan? = null
    // Passed to NavMath.speakKey on each tick; setOn and reset replace it with a fresh set.
    private var said = mutableSetOf<String>()
    private var lastReroute = 0L
    // Time at which the position first went off route; 0 means it is currently on route.
    private var offSince = 0L
    private var lastPos: LatLng? = null
    private var heading: Double? = null
    var banner: NavBanner? = null; private set
    val hasPlan get() = plan != null

    fun setOn(v: Boolean) {
        on = v; said = mutableSetOf(); offSince = 0L
        if (!v) stopSpeak()
        if (v) say("يلا، منبلّش")
    }

    fun setRoute(points: List<LatLng>?, steps: List<NavStep>?) {
        // A null list or one with fewer than two points clears the plan, and null steps become an
        // empty list.
        plan = if (points != null && points.size > 1) NavMath.plan(points, steps ?: emptyList()) else null
        offSince = 0L
    }

    private fun say(t: String) { if (on && voiceOn()) speak(t) }

    /** Returns the camera heading and whether a re-route is due. */
    fun tick(me: LatLng, gpsHeading: Double?, acc: Int?, arrivedText: String): Pair<Double?, Boolean> {
        if (!on) return null to false
        // Heading: GPS bearing when valid, else the direction of travel once the position moved over 6 m.
        val prev = lastPos
        if (gpsHeading != null && gpsHeading.isFinite() && gpsHeading >= 0) heading = gpsHeading
        else if (prev != null && NavMath.meters(prev, me) > 6) heading = NavMath.bearing(prev, me)
        // The anchor moves only after 6 m, so slow creeping still adds up to a bearing instead of
        // being reset on every tick.
        if (prev == null || NavMath.meters(prev, me) > 6) lastPos = me
        val p = plan ?: return heading to false
        val st = NavMath.navNow(p, me)
        if (heading == null && st.roadBearing != null) heading = st.roadBearing

        val arrived = st.step == null && st.left < 40
        val arrow = if (arrived) "🏁" else st.step?.let { NavMath.maneuverArrow(it.maneuver) } ?: "↑"
        val distTxt = if (arrived) "وصلت" else NavMath.distSay(st.toStep)
        val txt = if (arrived) arrivedText else st.step?.text ?: "كمّل دغري للهدف"
        val thenTxt = st.then?.takeIf { st.toStep <= 400 }?.let { "بعدها ${NavMath.maneuverArrow(it.maneuver)}" }
        banner = NavBanner(arrow, distTxt, txt, thenTxt)

        if (arrived) { if (NavMath.speakKey(-1.0, 0.0, said) != null) say(arrivedText) }
        else st.step?.let { s ->
            val key = NavMath.speakKey(s.at, st.toStep, said)
            if (key != null) say(if (st.toStep < 25) s.text else "${NavMath.distSay(st.toStep)}، ${s.text}")
        }

        // Re-route only after more than 8 s off route, and at most once every 20 s.
        val now = clock()
        if (NavMath.offRoute(st.off, acc)) { if (offSince == 0L) offSince = now }
        else offSince = 0L
        // Example: if the position has been off route since 100000 ms, a re-route fires on a tick
        // after 108000, provided the last re-route was before 88001.
        val reroute = offSince != 0L && now - offSince > 8_000 && now - lastReroute > 20_000
        if (reroute) { lastReroute = now; offSince = 0; say("عم نحسب طريق جديد") }
        return heading to reroute
    }

    // lastReroute is kept, so the 20 s spacing still holds across a reset.
    fun reset() { on = false; plan = null; said = mutableSetOf(); lastPos = null; heading = null; offSince = 0L; banner = null }
}
