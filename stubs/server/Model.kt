// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// The in-memory records it keeps, and the JSON, time and map helpers its routes share.
package xgo.standin

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: {"error": code, "message"?: msg} with [status], plus any [extra] keys. */
class Fail(val status: Int, val code: String, val msg: String? = null, val extra: JSONObject? = null) : Exception(code)

fun fail(status: Int, code: String, msg: String? = null, extra: JSONObject? = null): Nothing = throw Fail(status, code, msg, extra)

/** A finished answer: status, body bytes, content type and extra headers. */
class Raw(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

/** A JSON object from pairs; a null value leaves the key out (pass JSONObject.NULL to send null). */
fun obj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply { for ((k, v) in p) if (v != null) put(k, v) }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

// ── time: the server speaks "yyyy-MM-dd HH:mm:ss" UTC; days and weeks are Syrian (UTC+3, from Saturday) ──
private val TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
const val DAY = 86_400_000L
const val SY = 3 * 3_600_000L

fun ts(ms: Long): String = TF.format(Instant.ofEpochMilli(ms))
fun syDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms + SY).atOffset(ZoneOffset.UTC).toLocalDate()
private fun LocalDate.ms() = atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() - SY
fun dayStart(ms: Long) = syDate(ms).ms()
fun monthStart(ms: Long, back: Long = 0) = syDate(ms).withDayOfMonth(1).minusMonths(back).ms()
fun weekStart(ms: Long, back: Int) =
    syDate(ms).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)).minusWeeks(back.toLong()).ms()

fun money(n: Long) = String.format(java.util.Locale.US, "%,d ل.س", n)

/** "963" + nine digits from any of the forms the app accepts, or null. */
fun normPhone(raw: String?): String? {
    val d = raw?.replace(Regex("[\\s\\-()+]"), "") ?: return null
    return Regex("^(?:0|00963|963)?(9\\d{8})$").find(d)?.let { "963" + it.groupValues[1] }
}

fun maskPhone(p: String) = "0" + p.drop(3).let { it.take(3) + "•••" + it.takeLast(3) }

// ── map ──
class Pt(val lat: Double, val lng: Double) { fun json() = obj("lat" to lat, "lng" to lng) }

fun distM(a: Pt, b: Pt): Double {
    val dLat = Math.toRadians(b.lat - a.lat); val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

private fun bearing(a: Pt, b: Pt) =
    Math.toDegrees(atan2((b.lng - a.lng) * cos(Math.toRadians(a.lat)), b.lat - a.lat))

private fun heading(deg: Double) = when (((deg + 360 + 45) % 360 / 90).toInt()) {
    0 -> "الشمال"; 1 -> "الشرق"; 2 -> "الجنوب"; else -> "الغرب"
}

/** A simple road: along the street (east–west) first, then north–south, at 30 km/h. */
class Route(val points: List<Pt>, val steps: List<JSONObject>) {
    val meters = points.zipWithNext { a, b -> distM(a, b) }.sum()
    val seconds = (meters / 8.33).roundToLong()
    fun json(withSteps: Boolean) = obj("points" to arr(points.map { it.json() }), "meters" to meters.roundToLong(),
        "seconds" to seconds, "steps" to if (withSteps) arr(steps) else null)

    companion object {
        fun of(from: Pt, to: Pt, endText: String): Route {
            val corner = Pt(from.lat, to.lng)
            val pts = if (distM(from, corner) < 15 || distM(corner, to) < 15) listOf(from, to) else listOf(from, corner, to)
            fun m(a: Pt, b: Pt) = distM(a, b).roundToLong()
            val steps = mutableListOf(obj("lat" to from.lat, "lng" to from.lng, "maneuver" to "DEPART", "meters" to m(pts[0], pts[1]),
                "text" to "انطلق باتجاه ${heading(bearing(pts[0], pts[1]))} ${m(pts[0], pts[1])} م"))
            if (pts.size == 3) {
                val turn = (bearing(corner, to) - bearing(from, corner) + 540) % 360 - 180
                val right = turn > 0
                steps += obj("lat" to corner.lat, "lng" to corner.lng, "maneuver" to if (right) "TURN_RIGHT" else "TURN_LEFT",
                    "meters" to m(corner, to), "text" to "${if (right) "لف يمين" else "لف يسار"} وكمّل ${m(corner, to)} م")
            }
            steps += obj("lat" to to.lat, "lng" to to.lng, "maneuver" to "ARRIVE", "meters" to 0, "text" to endText)
            return Route(pts, steps)
        }
    }
}

// ── records ──
class Service(val id: Long, val name: String, val seats: Int?, val primary: Boolean)
class Shift(val id: Long, val startedAt: Long) { var points = 0; var lastSeq: Long? = null }
class Tx(val amount: Long, val reason: String, val balanceAfter: Long, val at: Long, val peer: String?, val note: String?)
class Note(val id: Long, val kind: String, val title: String, val body: String, val at: Long) { var readAt: Long? = null }
class Pkg(val id: Long, val name: String, val trips: Int, val price: Long)
class ActivePkg(val name: String, val trips: Int, var left: Int, val expiresAt: Long)
class Doc(val kind: String, val sides: List<String>, val expires: LocalDate?)
class Zone(val name: String, val at: Pt)
class Tier(val id: Long, val name: String, val color: String, val monthlyRides: Int, val officePct: Double)
class Contest(val id: Long, val title: String, val type: String, val target: Int, val prize: String, val from: Long, val to: Long)

class Captain(
    val id: Long, var name: String, val phone: String, var car: String, var carColor: String?, var plate: String,
    var commissionPct: Double, val services: List<Service>,
) {
    var status = "active"; var balance = 0L; var deposited = 0L
    var city = "دمشق"; var carYear = "2016"; var manualTier: Long? = null
    var ban: Pair<Long, String?>? = null
    var shift: Shift? = null; var pos: Pt? = null; var pkg: ActivePkg? = null
    var photo: ByteArray? = null; var photoUrl: String? = null; var shamQrAt = 0L
    val tx = mutableListOf<Tx>(); val notes = mutableListOf<Note>()
    val hidden = mutableSetOf<Long>()                  // offers declined or passed
    val pushTokens = mutableSetOf<String>(); val receipts = mutableListOf<ByteArray>()
    val transfers = HashMap<String, JSONObject>()      // idemKey → result
    val keyed = HashMap<String, JSONObject>()          // top-up key → result
    val shopTopups = mutableListOf<JSONObject>(); val sos = mutableListOf<JSONObject>()
    val noGps = HashMap<LocalDate, Int>()
}

class Customer(val id: Long, val name: String, val phone: String?, val guest: Boolean, val code: String, var balance: Long, val pastRides: Int)
class Shop(val id: Long, val name: String, val area: String, val code: String, val max: Long)

class Ride(
    val id: Long, val customerId: Long, val pickup: Pt, val dest: Pt?, val price: Long, val discount: Long,
    val discountLabel: String?, val notes: String?, val fromText: String?, val toText: String?, val createdAt: Long,
    var expiresAt: Long,
) {
    var status = "DISPATCHING"; var captainId: Long? = null
    var cancelledBy: String? = null; var cancelReason: String? = null
    var closedAt: Long? = null; var commission: Long? = null; var receipt: JSONObject? = null
    var stars: Int? = null; var rateNote: String? = null

    fun route() = dest?.let { Route.of(pickup, it, "وصلت لوجهة الزبون") }
    fun km() = route()?.let { Math.round(it.meters / 100.0) / 10.0 }

    /** The fare-split fields, present only with a discount. */
    fun split(o: JSONObject): JSONObject = if (discount <= 0) o else o.put("discount_amount", discount)
        .put("fare_original", price).put("customer_pays", price - discount)
        .put("discount_label", discountLabel ?: JSONObject.NULL)
}

class Challenge(val id: String, val phone: String, val delivery: String, val code: String, val text: String?, val expiresAt: Long) {
    var tries = 0; var state = "pending"
}

val ACTIVE = setOf("ASSIGNED", "ARRIVED", "IN_RIDE")

fun isWhole(v: Any?) = v is Number && v.toDouble().let { it.isFinite() && abs(it - Math.rint(it)) < 1e-9 }
