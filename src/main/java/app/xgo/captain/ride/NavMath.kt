/*
 * Computes flat-earth distances, bearings and route projections for turn-by-turn guidance. plan
 * indexes the polyline by cumulative metres and pins each step to its projected distance along it.
 * navNow projects the current position onto that index to find the next step, the remaining
 * distance and the road bearing. The remaining helpers turn these values into arrows, spoken
 * distances, once-per-band announcement keys and an off-route check.
 */
package app.xgo.captain.ride

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object NavMath {

    private const val R = 6371000.0

    private fun rad(d: Double) = d * Math.PI / 180.0

    /** مسافة تقريبية بالمتر. */
    fun meters(a: LatLng, b: LatLng): Double {
        // Uses the equirectangular approximation, scaling the longitude difference by the cosine
        // of the mean latitude, so it is meant for short spans.
        val y = rad(b.lat - a.lat)
        val x = rad(b.lng - a.lng) * Math.cos(rad((a.lat + b.lat) / 2))
        return sqrt(x * x + y * y) * R
    }

    fun bearing(a: LatLng, b: LatLng): Double {
        val p1 = rad(a.lat)
        val p2 = rad(b.lat)
        val dl = rad(b.lng - a.lng)
        val t = atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps this to 0..360,
        // so -90 becomes 270.
        return (t * 180 / Math.PI + 360) % 360
    }

    /** فهرس المسار + المسافات التراكمية (route index). */
    fun indexRoute(pts: List<LatLng>): RouteIndex {
        val cum = ArrayList<Double>(pts.size)
        var c = 0.0
        // cum[i] is the distance from the first point to point i; the leading 0 means even an
        // empty list yields a total of 0.
        cum.add(0.0)
        for (i in 1 until pts.size) {
            c += meters(pts[i - 1], pts[i])
            cum.add(c)
        }
        return RouteIndex(pts, cum, cum.lastOrNull() ?: 0.0)
    }

    /** مسقط النقطة P على أقرب جزء من المسار: (مسافة مقطوعة، جانبية، فهرس) */
    fun project(ri: RouteIndex, p: LatLng): Triple<Double, Double, Int> {
        // With fewer than two points no segment is checked, and the result is (0, infinity, 0).
        var best = Double.POSITIVE_INFINITY
        var along = 0.0
        var idx = 0
        for (i in 1 until ri.pts.size) {
            val a = ri.pts[i - 1]
            val b = ri.pts[i]
            val kx = cos(rad(a.lat)) * R * Math.PI / 180 // متر/درجة خط
            val ky = 111194.92664455873
            val bx = (b.lng - a.lng) * kx
            val by = (b.lat - a.lat) * ky
            val ax = (p.lng - a.lng) * kx
            val ay = (p.lat - a.lat) * ky
            val seg = bx * bx + by * by
            val t = if (seg == 0.0) 0.0 else ((ax * bx + ay * by) / seg).coerceIn(0.0, 1.0)
            val dx = ax - bx * t
            val dy = ay - by * t
            val lateral = sqrt(dx * dx + dy * dy)
            // Strict less-than means ties keep the earlier segment.
            if (lateral < best) {
                best = lateral
                idx = i - 1
                // For example, cum 500, t 0.25 and an 80 m segment give 520.
                along = ri.cum[i - 1] + t * sqrt(seg)
            }
        }
        return Triple(along, best, idx)
    }

    fun plan(points: List<LatLng>, steps: List<NavStep>): NavPlan {
        val ri = indexRoute(points)
        // Any supplied at value is replaced; sorting lets navNow take the first step ahead.
        val ns = steps.map { s -> s.copy(at = project(ri, LatLng(s.lat, s.lng)).first) }
            .sortedBy { it.at }
        return NavPlan(ri, ns)
    }

    fun navNow(p: NavPlan, me: LatLng): NavNow {
        val (along, off, segIdx) = project(p.ri, me)
        // The 8 m margin skips a step that has just been reached.
        val aheadIdx = p.steps.indexOfFirst { it.at > along + 8 }
        val step = if (aheadIdx >= 0) p.steps[aheadIdx] else null
        val then = if (aheadIdx >= 0) p.steps.getOrNull(aheadIdx + 1) else null
        val toStep = if (step != null) max(0.0, step.at - along) else max(0.0, p.ri.total - along)
        val left = max(0.0, p.ri.total - along)
        val rb = if (p.ri.pts.size > 1) {
            // Clamping keeps i + 1 inside the list.
            val i = minOf(segIdx, p.ri.pts.size - 2)
            bearing(p.ri.pts[i], p.ri.pts[i + 1])
        } else null
        return NavNow(step, then, toStep, left, off, rb)
    }

    /** سهم بسيط للمناورة. */
    fun maneuverArrow(m: String): String = when {
        Regex("U_TURN").containsMatchIn(m) -> "↶"
        Regex("ROUNDABOUT").containsMatchIn(m) -> "⟳"
        Regex("SHARP_LEFT|TURN_LEFT").containsMatchIn(m) -> "↰"
        Regex("SHARP_RIGHT|TURN_RIGHT").containsMatchIn(m) -> "↱"
        Regex("SLIGHT_LEFT|FORK_LEFT|RAMP_LEFT|MERGE").containsMatchIn(m) -> "↖"
        Regex("SLIGHT_RIGHT|FORK_RIGHT|RAMP_RIGHT").containsMatchIn(m) -> "↗"
        else -> "↑"
    }

    /** صيغة مسافة للنطق. */
    fun distSay(m: Double): String = when {
        m < 25 -> "هلق"
        // For example, 347 m becomes 350 م; from 1000 m one decimal of km is used, with .0
        // dropped.
        m < 1000 -> "بعد ${(Math.round(m / 10) * 10)} م"
        else -> "بعد ${String.format(Locale.US, "%.1f", m / 1000).removeSuffix(".0")} كم"
    }

    /** تحديد نطقة القرب: far / mid / near لمنع التكرار. */
    fun speakKey(stepAt: Double, toStep: Double, said: MutableSet<String>): String? {
        // Bands are 60 m or less, 300 m or less, and beyond. The key pairs the rounded step
        // position with the band, e.g. 1234.6 and 200 give "1235:mid", so each band is announced
        // once while said is kept.
        val f = if (toStep <= 60) "near" else if (toStep <= 300) "mid" else "far"
        val k = "${stepAt.roundToLong()}:$f"
        if (said.contains(k)) return null
        said.add(k)
        return k
    }

    /** منطق الانحراف: المسافة الجانبية تتجاوز max(45، الدقة × 1.2). */
    fun offRoute(off: Double, acc: Int?): Boolean {
        // A null accuracy counts as 0, giving the 45 m floor; accuracy 50 gives 60.
        val threshold = max(45.0, (acc ?: 0) * 1.2)
        return off > threshold
    }
}
