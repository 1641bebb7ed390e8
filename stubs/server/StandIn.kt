// Stand-in for the app's backend (used by tests and the start command; not part of the app).
// An in-memory HTTP server on 127.0.0.1 that answers the paths the app calls. Run the app against it
// with the system property xgo.server = [StandIn.url].
package xgo.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One request as a route sees it. */
class Call(
    private val who: Captain?, val m: MatchResult, val q: Map<String, String>, val body: JSONObject,
    val raw: ByteArray, val type: String, val headers: Headers,
) {
    val me: Captain get() = who!!
    fun id(): Long = m.groupValues[1].toLong()
    fun arg(i: Int): String = URLDecoder.decode(m.groupValues[i], "UTF-8")

    /** The position {lat, lng} in the body (or the query), or null. */
    fun pos(src: JSONObject = body): Pt? {
        val lat = src.optDouble("lat"); val lng = src.optDouble("lng")
        return if (lat.isNaN() || lng.isNaN()) null else Pt(lat, lng)
    }
}

class Route0(val method: String, val re: Regex, val anon: Boolean, val h: Call.() -> Any)

class StandIn(private var port: Int = 0) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    internal val rnd = SecureRandom()
    private var seq = 1000L
    internal fun nextId() = ++seq
    internal fun hex(n: Int) = (1..n).joinToString("") { "%02x".format(rnd.nextInt(256)) }
    internal fun token(n: Int, abc: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") = (1..n).map { abc[rnd.nextInt(abc.length)] }.joinToString("")

    /** Moves the server clock (offers, OTP and package expiry, days) forward for tests. */
    var offsetMs = 0L
    internal fun now() = System.currentTimeMillis() + offsetMs

    // ── state ──
    internal val captains = mutableListOf<Captain>()
    internal val customers = mutableListOf<Customer>()
    internal val shops = mutableListOf<Shop>()
    internal val rides = LinkedHashMap<Long, Ride>()
    internal val challenges = HashMap<String, Challenge>()
    internal val sends = HashMap<String, MutableList<Long>>()
    internal val tokens = HashMap<String, Long>()
    private val outboxes = HashMap<String, MutableList<String>>()
    private val lastBodies = HashMap<String, JSONObject>()
    internal val routes = mutableListOf<Route0>()
    internal lateinit var zones: List<Zone>
    internal lateinit var tiers: List<Tier>
    internal lateinit var packages: List<Pkg>
    internal lateinit var contests: List<Contest>
    internal lateinit var docs: List<Doc>
    internal val shamCode = hex(16)
    internal val waNumber = "963944000111"
    internal val agency = "وكالة الشام للنقل"

    // ── switches (set them from tests; reads and writes are synchronized on this object) ──
    var serviceOn = true
    /** Off: a login asked for over WhatsApp gets a code sent out instead (the plain code step). */
    var waInbound = true
    var gmapOn = false
    var versionCode = 131
    var versionName = "1.31"
    var topupBonusPct = 5
    var noGpsDailyCap = 2
    var debtLimit = 25_000L
    var sosCall = "112"
    /** Sent as is in /captain/me and the feed; packages_enabled is read from here. */
    val config = obj("poll_seconds" to 5, "track_seconds" to 15, "slide_ms" to 600, "decline_penalty" to 500,
        "offer_seconds" to 30, "packages_enabled" to true)
    val features = linkedMapOf("transfer" to true, "topup" to true, "push" to true, "done_without_gps" to true,
        "shop_topup" to true, "contests" to true)
    /** Path prefixes whose answers are lost on the way back: the server still does the work, the app gets a 502. */
    val lost: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Called with (phone, text) for each message the server sends out (OTP codes, ShamCash QR). */
    var onOutbox: (String, String) -> Unit = { _, _ -> }

    init { seed(); sessionRoutes(); rideRoutes(); walletRoutes(); pageRoutes() }

    fun start(): StandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> serve(ex) }
        s.start(); server = s; port = s.address.port   // a restart after stop() keeps the address
        return this
    }

    fun stop() { server?.stop(0); pool?.shutdownNow() }

    internal fun on(method: String, path: String, anon: Boolean = false, h: Call.() -> Any) {
        routes += Route0(method, Regex(path.replace("{id}", "(\\d+)").replace("{key}", "([^/]+)")), anon, h)
    }

    private fun serve(ex: HttpExchange) {
        val out = try {
            val raw = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val type = ex.requestHeaders.getFirst("content-type") ?: ""
            synchronized(this) { dispatch(ex.requestMethod, path, q, raw, type, ex.requestHeaders) }
        } catch (f: Fail) {
            json(f.status, (f.extra ?: JSONObject()).put("error", f.code).apply { f.msg?.let { put("message", it) } })
        } catch (e: Exception) {
            json(500, obj("error" to "server", "message" to e.toString()))
        }
        out.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", out.type)
        if (out.status == 304 || out.bytes.isEmpty()) ex.sendResponseHeaders(out.status, -1)
        else { ex.sendResponseHeaders(out.status, out.bytes.size.toLong()); ex.responseBody.use { it.write(out.bytes) } }
        ex.close()
    }

    private fun dispatch(method: String, path: String, q: Map<String, String>, raw: ByteArray, type: String, h: Headers): Raw {
        sweep()
        var seen = false
        for (r in routes) {
            val m = r.re.matchEntire(path) ?: continue
            seen = true
            if (r.method != method) continue
            val body = if (type.startsWith("application/json") && raw.isNotEmpty())
                try { JSONObject(String(raw, Charsets.UTF_8)) } catch (_: Exception) { fail(400, "bad_json") }
            else JSONObject()
            if (method == "POST") lastBodies[path] = if (type.startsWith("application/json") || raw.isEmpty()) body else obj("content_type" to type, "bytes" to raw.size)
            val who = if (r.anon) null else h.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
                ?.let { t -> tokens[t] }?.let { id -> captains.firstOrNull { it.id == id } } ?: fail(401, "unauthorized")
            val out = when (val res = r.h(Call(who, m, q, body, raw, type, h))) {
                is Raw -> res
                is JSONObject -> json(200, res)
                else -> json(200, obj("ok" to true))
            }
            return if (lost.any { path.startsWith(it) }) json(502, obj("error" to "bad_gateway")) else out
        }
        if (seen) fail(405, "method_not_allowed") else fail(404, "not_found")
    }

    internal fun json(status: Int, o: JSONObject, headers: Map<String, String> = emptyMap()) =
        Raw(status, o.toString().toByteArray(), "application/json; charset=utf-8", headers)

    /** Offers whose time ran out stop being offered. */
    private fun sweep() {
        val now = now()
        for (r in rides.values) if (r.status == "DISPATCHING" && now >= r.expiresAt) r.status = "EXPIRED"
    }

    // ── shared pieces ──
    internal fun captainBy(phone: String?) = normPhone(phone)?.let { p -> captains.firstOrNull { it.phone == p } }
    internal fun activeRide(c: Captain) = rides.values.firstOrNull { it.captainId == c.id && it.status in ACTIVE }
    internal fun done(c: Captain) = rides.values.filter { it.captainId == c.id && it.status == "DONE" }
    internal fun offerSeconds() = config.optLong("offer_seconds", 30)

    /** Week ?week=N (0 = this one) as (N, start, end) and its label "start|end". */
    internal fun week(q: Map<String, String>): Triple<Int, Long, Long> {
        val w = q["week"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val from = weekStart(now(), w)
        return Triple(w, from, from + 7 * DAY)
    }
    internal fun weekLabel(from: Long, to: Long) = "${ts(from)}|${ts(to - 1000)}"

    internal fun addTx(c: Captain, amount: Long, reason: String, peer: String? = null, note: String? = null) {
        c.balance += amount
        c.tx += Tx(amount, reason, c.balance, now(), peer, note)
    }

    internal fun addNote(c: Captain, kind: String, title: String, body: String) {
        c.notes += Note(nextId(), kind, title, body, now())
    }

    internal fun noteJson(n: Note) = obj("id" to n.id, "kind" to n.kind, "title" to n.title, "body" to n.body,
        "created_at" to ts(n.at), "read_at" to (n.readAt?.let { ts(it) } ?: JSONObject.NULL))

    internal fun activePkg(c: Captain) = c.pkg?.takeIf { it.left > 0 && it.expiresAt > now() }

    internal fun walletJson(c: Captain) = obj("balance" to c.balance, "deposited" to c.deposited,
        "creditRides" to (activePkg(c)?.left ?: 0), "blocked" to (c.balance <= -debtLimit), "formatted" to money(c.balance),
        "notifications" to arr(c.notes.sortedByDescending { it.id }.take(30).map { noteJson(it) }),
        "unread" to c.notes.count { it.readAt == null })

    internal fun shiftJson(c: Captain): Any = c.shift?.let {
        obj("id" to it.id, "started_at" to ts(it.startedAt), "points" to it.points, "source" to "app", "last_seq" to it.lastSeq)
    } ?: JSONObject.NULL

    internal fun banJson(c: Captain): Any = c.ban?.let { obj("until" to ts(it.first), "reason" to it.second) } ?: JSONObject.NULL

    internal fun todayJson(c: Captain): JSONObject {
        val rs = done(c).filter { (it.closedAt ?: 0) >= dayStart(now()) }
        val gross = rs.sumOf { it.price }; val com = rs.sumOf { it.commission ?: 0 }
        return obj("rides" to rs.size, "gross" to gross, "commission" to com, "net" to gross - com)
    }

    internal fun tierOf(c: Captain): Tier {
        val month = done(c).count { (it.closedAt ?: 0) >= monthStart(now()) }
        return tiers.firstOrNull { it.id == c.manualTier } ?: tiers.filter { it.monthlyRides <= month }.maxBy { it.monthlyRides }
    }

    internal fun driverJson(c: Captain): JSONObject {
        val t = tierOf(c)
        return obj("id" to c.id, "name" to c.name, "phone" to "0" + c.phone.drop(3), "car" to c.car, "car_color" to c.carColor,
            "plate" to c.plate, "status" to c.status, "commission_pct" to c.commissionPct, "driver_group_id" to 1,
            "tier" to obj("id" to t.id, "name" to t.name, "color" to t.color), "photo_url" to c.photoUrl,
            "rating_avg" to 4.8, "rating_count" to 37 + done(c).size, "rides_done" to 120 + done(c).size, "city" to c.city,
            "car_year" to c.carYear, "services" to arr(c.services.map {
                obj("id" to it.id, "name" to it.name, "seats" to it.seats, "primary" to it.primary)
            }))
    }

    // ── the outside world (tests and the start command) ──

    /** Messages sent to [phone] (any accepted form), oldest first. */
    @Synchronized fun outbox(phone: String): List<String> = outboxes[normPhone(phone) ?: phone].orEmpty().toList()

    /** The 6-digit code in the last message sent to [phone], or null. */
    @Synchronized fun lastCode(phone: String): String? =
        outbox(phone).lastOrNull()?.let { Regex("\\b\\d{6}\\b").find(it)?.value }

    internal fun send(phone: String, text: String) {
        outboxes.getOrPut(phone) { mutableListOf() } += text
        onOutbox(phone, text)
    }

    /** The text of the last inbound (WhatsApp) challenge asked for [phone], the message the captain sends. */
    @Synchronized fun inboundText(phone: String): String? =
        challenges.values.filter { it.phone == normPhone(phone) && it.delivery == "inbound" }.maxByOrNull { it.expiresAt }?.text

    /** A WhatsApp message from [fromPhone] arrived at the login number. Returns whether it matched a challenge. */
    @Synchronized fun waMessage(fromPhone: String, text: String): Boolean {
        val now = now()
        val ch = challenges.values.firstOrNull {
            it.delivery == "inbound" && it.state in setOf("pending", "mismatch", "unknown") && now < it.expiresAt && it.code in text
        } ?: return false
        val p = normPhone(fromPhone)
        ch.state = when (p) { null -> "unknown"; ch.phone -> "verified"; else -> "mismatch" }
        return true
    }

    /** A customer asks for a ride: it is offered to captains with an open shift for offer_seconds. Returns the ride id. */
    @Synchronized fun requestRide(
        pickupLat: Double = 33.5138, pickupLng: Double = 36.2765, destLat: Double? = 33.5007, destLng: Double? = 36.2478,
        price: Long = 15_000, notes: String? = null, discount: Long = 0, discountLabel: String? = null,
        fromText: String? = null, toText: String? = null, customerId: Long = 1,
    ): Long {
        val pickup = Pt(pickupLat, pickupLng)
        val dest = if (destLat != null && destLng != null) Pt(destLat, destLng) else null
        fun near(p: Pt) = "قرب " + zones.minBy { distM(it.at, p) }.name
        val r = Ride(nextId(), customerId, pickup, dest, price, discount, discountLabel, notes, fromText ?: near(pickup),
            toText ?: dest?.let { near(it) }, now(), now() + offerSeconds() * 1000)
        rides[r.id] = r
        return r.id
    }

    /** The customer cancels ride [id]. */
    @Synchronized fun cancelByCustomer(id: Long, reason: String = "الزبون غيّر رأيه") {
        val r = rides[id] ?: return
        r.status = "CANCELLED"; r.cancelledBy = "client"; r.cancelReason = reason
    }

    /** The office posts a note to one captain's inbox, or to all when [phone] is null. */
    @Synchronized fun adminNote(title: String, body: String, phone: String? = null) {
        captains.filter { phone == null || it.phone == normPhone(phone) }.forEach { addNote(it, "admin", title, body) }
    }

    @Synchronized fun ban(phone: String, reason: String? = "مخالفة", days: Int = 3) {
        captainBy(phone)?.ban = now() + days * DAY to reason
    }

    @Synchronized fun unban(phone: String) { captainBy(phone)?.ban = null }

    @Synchronized fun balance(phone: String = CAPTAIN): Long = captainBy(phone)!!.balance
    @Synchronized fun customerBalance(id: Long): Long = customers.first { it.id == id }.balance
    @Synchronized fun customerCode(id: Long): String = customers.first { it.id == id }.code
    val shopCode: String get() = shops.first().code
    @Synchronized fun rideStatus(id: Long): String? = rides[id]?.status
    @Synchronized fun shiftOpen(phone: String = CAPTAIN): Boolean = captainBy(phone)?.shift != null
    @Synchronized fun pushTokens(phone: String = CAPTAIN): Set<String> = captainBy(phone)!!.pushTokens.toSet()
    @Synchronized fun lastBody(path: String): JSONObject? = lastBodies[path]
    @Synchronized fun advance(ms: Long) { offsetMs += ms }

    companion object {
        const val CAPTAIN = "0912345678"
        const val CAPTAIN2 = "0998765432"
    }
}

/** Starts the stand-in on the port in args (default 8088), prints its URL, and reads commands from stdin. */
fun main(args: Array<String>) {
    val s = StandIn(args.firstOrNull()?.toIntOrNull() ?: 8088)
    s.onOutbox = { p, t -> println("→ 0${p.drop(3)}: $t") }
    s.start()
    println(s.url)
    println("captains ${StandIn.CAPTAIN}, ${StandIn.CAPTAIN2}; customer codes ${s.customerCode(1)} ${s.customerCode(2)}; shop ${s.shopCode}")
    println("commands: wa PHONE (the captain's WhatsApp login message arrives) | ride [LAT LNG] | cancel ID | note TEXT")
    while (true) {
        val line = readlnOrNull()?.trim() ?: break
        val w = line.split(Regex("\\s+"))
        when (w[0]) {
            "wa" -> println(s.inboundText(w.getOrElse(1) { StandIn.CAPTAIN })?.let { s.waMessage(w.getOrElse(1) { StandIn.CAPTAIN }, it) } ?: false)
            "ride" -> println("ride " + if (w.size >= 3) s.requestRide(w[1].toDouble(), w[2].toDouble()) else s.requestRide())
            "cancel" -> w.getOrNull(1)?.toLongOrNull()?.let { s.cancelByCustomer(it) }
            "note" -> s.adminNote("رسالة من الإدارة", line.removePrefix("note").trim())
        }
    }
    Thread.currentThread().join()
}
