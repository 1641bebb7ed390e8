/*
 * Runs Api against a JDK HttpServer on a free loopback port. The tests cover retrying server
 * errors but not client errors, ETag revalidation, the unauthorized callback and the offline
 * error. Each test registers paths through route, whose handler returns a status and a body, and
 * the server is stopped after every test. The Api is built with a fixed token supplier and a
 * callback that counts unauthorized events.
 */
package app.xgo.captain.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ApiTest {
    /**
     * Port 0 lets the system pick a free port, and base reads that port back from the started
     * server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    private var unauthorized = 0
    private val api = Api({ "tok" }, { unauthorized++ }, base)

    @After fun stop() = server.stop(0)

    private fun route(path: String, handler: (com.sun.net.httpserver.HttpExchange) -> Pair<Int, String>) {
        server.createContext(path) { ex ->
            val (status, body) = handler(ex)
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, so the exchange has to be closed
            // directly instead of through the response stream.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
    }

    @Test fun getRetriesServerErrorsButNotClientErrors() {
        var calls = 0
        // The first two calls answer 503, so the final success shows Api retried twice and calls
        // ends at 3.
        route("/flaky") { calls++; if (calls < 3) 503 to "{}" else 200 to """{"ok":true}""" }
        assertTrue(api.get("/flaky").data.getBoolean("ok"))
        assertEquals(3, calls)
        var bad = 0
        route("/bad") { bad++; 400 to """{"error":"wrong_code"}""" }
        try { api.get("/bad"); fail() } catch (e: ApiError) { assertEquals("wrong_code", e.code); assertEquals(400, e.status) }
        assertEquals(1, bad)
    }

    @Test fun etagRevalidatesWithCachedBody() {
        route("/feed") { ex ->
            ex.responseHeaders.add("etag", "\"v1\"")
            if (ex.requestHeaders.getFirst("if-none-match") == "\"v1\"") 304 to "" else 200 to """{"rev":1}"""
        }
        assertEquals(200, api.get("/feed", etag = true).status)
        val again = api.get("/feed", etag = true)
        assertTrue(again.notModified)
        assertEquals(1, again.data.getInt("rev"))
    }

    @Test fun unauthorizedEndsSessionOnlyWhenTokenSent() {
        route("/me") { 401 to "{}" }
        // With anon = true no token is sent, so the 401 must not reach the unauthorized callback.
        runCatching { api.get("/me", anon = true) }
        assertEquals(0, unauthorized)
        try { api.post("/me"); fail() } catch (e: ApiError) { assertEquals("unauthorized", e.code) }
        assertEquals(1, unauthorized)
    }

    @Test fun offlineIsStatusZero() {
        val dead = Api({ null }, {}, "http://127.0.0.1:1")
        try { dead.post("/x"); fail() } catch (e: ApiError) { assertTrue(e.offline) }
    }
}
