package app.xgo.captain.net

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

// HttpURLConnection — no extra dependency, TLS via the platform. GET retries with
// backoff, writes never retry; a 401 on an authenticated call invokes onUnauthorized.
//
// GET can revalidate via ETag/If-None-Match — a 304 returns the cached body
// (status 304, notModified=true) so callers can skip redrawing identical data.
class Api(
    private val token: () -> String?,
    private val onUnauthorized: () -> Unit,
    private val base: String = host("https://api.example"),
) {
    data class Result(val data: JSONObject, val status: Int, val notModified: Boolean = false)

    /** path → (etag, cached data). */
    private val etags = ConcurrentHashMap<String, Pair<String, JSONObject>>()

    /**
     * With the default retries = 2, there are at most three calls, sleeping 400 ms and then 800 ms
     * between them.
     */
    fun get(path: String, retries: Int = 2, timeoutMs: Int = 10000, anon: Boolean = false, etag: Boolean = false): Result =
        withRetry(retries) { once("GET", path, null, timeoutMs, anon, etag) }

    /** Drop a cached ETag+body so the next GET of [path] refetches in full. */
    fun forget(path: String) { etags.remove(path) }

    /**
     * Authenticated byte upload with progress.
     * [path] is the bare path, appended to the base URL.
     * [onProgress] reports 0f..1f as bytes stream out. No retry. Throws ApiError exactly like the JSON calls.
     */
    fun upload(path: String, bytes: ByteArray, contentType: String, onProgress: (Float) -> Unit = {}): Result {
        val tok = token()
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 60000; readTimeout = 60000
            doOutput = true
            // Streams with a known length instead of buffering the whole body, so progress tracks
            // real writes. For example, 40000 bytes report 0.4096, 0.8192, then 1.0. An empty
            // array never calls onProgress.
            setFixedLengthStreamingMode(bytes.size)
            useCaches = false
            setRequestProperty("content-type", contentType)
            setRequestProperty("accept", "application/json")
            if (tok != null) setRequestProperty("authorization", "Bearer $tok")
        }
        try {
            conn.outputStream.use { out ->
                val chunk = 16384; var sent = 0
                while (sent < bytes.size) {
                    val n = minOf(chunk, bytes.size - sent)
                    out.write(bytes, sent, n); sent += n
                    onProgress(sent.toFloat() / bytes.size)
                }
            }
            val status = conn.responseCode
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            // An empty or non-JSON body becomes an empty object, so the status check below still
            // runs and still throws.
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status >= 400) {
                val name = data.optString("error").ifEmpty { if (status == 401) "unauthorized" else "" }
                // onUnauthorized fires only when a token was sent, so an anonymous 401 does not
                // end the session.
                if (status == 401 && tok != null) onUnauthorized()
                throw ApiError(status, name, ErrorText.of(name, data.optString("message").takeIf { data.has("message") }, status), data)
            }
            return Result(data, status)
        } catch (e: SocketTimeoutException) {
            throw ApiError(0, "timeout", ErrorText.of("timeout", null, 0))
        } catch (e: IOException) {
            throw ApiError(0, "offline", ErrorText.of("offline", null, 0))
        } finally {
            // This runs on every path, including the ApiError thrown for a 4xx or 5xx status.
            conn.disconnect()
        }
    }

    /** Authenticated binary fetch. Returns the raw response bytes on 2xx, null on a
     *  non-2xx status or an I/O failure. */
    fun bytes(url: String, timeoutMs: Int = 15000): ByteArray? {
        // A URL starting with "http" is used as is; anything else is appended to base.
        val full = if (url.startsWith("http")) url else base + url
        val conn = (URL(full).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            // Only attach the session token when the URL lives on OUR API host — never send a
            // bearer to a third-party host. `base` carries the scheme, so compare the parsed hosts.
            val internal = URL(full).host == URL(base).host
            val tok = token(); if (tok != null && internal) setRequestProperty("authorization", "Bearer $tok")
        }
        return try {
            // The body of a non-2xx response is not read; the caller only sees null.
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Anonymous fetch of a path on our host or an absolute URL.
     *  Returns the raw body as text. */
    fun asset(url: String, timeoutMs: Int = 15000): String {
        val full = if (url.startsWith("http")) url else base + url
        val conn = (URL(full).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
        }
        return try {
            if (conn.responseCode !in 200..299) throw ApiError(conn.responseCode, "", ErrorText.of("", null, conn.responseCode))
            conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } catch (e: IOException) {
            throw ApiError(0, "offline", ErrorText.of("offline", null, 0))
        } finally {
            conn.disconnect()
        }
    }

    fun post(path: String, body: JSONObject = JSONObject(), timeoutMs: Int = 15000, anon: Boolean = false): Result =
        once("POST", path, body, timeoutMs, anon)

    private fun withRetry(retries: Int, block: () -> Result): Result {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: ApiError) {
                // Only status 0 (timeout or offline) and 5xx are retried; a 4xx is rethrown at
                // once because repeating it would give the same answer.
                val flaky = e.status == 0 || e.status >= 500
                if (!flaky || attempt >= retries) throw e
                Thread.sleep(backoffMs(attempt))
                attempt++
            }
        }
    }

    private fun once(method: String, path: String, body: JSONObject?, timeoutMs: Int, anon: Boolean, etag: Boolean = false): Result {
        // With anon set, no token is sent, which also keeps a 401 from calling onUnauthorized.
        val tok = if (anon) null else token()
        // The cache is read only for GET with etag = true, so POST and plain GET never send
        // If-None-Match.
        val cached = if (method == "GET" && etag) etags[path] else null
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            useCaches = false
            setRequestProperty("accept", "application/json")
            if (tok != null) setRequestProperty("authorization", "Bearer $tok")
            if (body != null) { doOutput = true; setRequestProperty("content-type", "application/json") }
            if (cached != null) setRequestProperty("if-none-match", cached.first)
        }
        try {
            // The body must be written before responseCode, because reading responseCode sends the
            // request.
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = conn.responseCode
            // A 304 counts as a cache hit only when an If-None-Match was actually sent for this
            // path.
            if (status == 304 && cached != null) {
                // Render from the cached body; keep the freshest etag if the server rotated it.
                conn.getHeaderField("etag")?.let { if (it != cached.first) etags[path] = it to cached.second }
                return Result(cached.second, 304, true)
            }
            val stream = if (status < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status >= 400) {
                val name = data.optString("error").ifEmpty { if (status == 401) "unauthorized" else "" }
                if (status == 401 && tok != null) onUnauthorized()
                throw ApiError(status, name, ErrorText.of(name, data.optString("message").takeIf { data.has("message") }, status), data)
            }
            // The body is cached only after a successful response that carries an ETag, so error
            // bodies never become the revalidation copy.
            if (method == "GET" && etag) conn.getHeaderField("etag")?.let { etags[path] = it to data }
            return Result(data, status)
        } catch (e: SocketTimeoutException) {
            throw ApiError(0, "timeout", ErrorText.of("timeout", null, 0))
        } catch (e: IOException) {
            throw ApiError(0, "offline", ErrorText.of("offline", null, 0))
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The server origin from the "xgo.server" setting (a system property), else [default]. */
        fun host(default: String): String = System.getProperty("xgo.server") ?: default

        /**
         * Doubles from 400 ms and caps at 8000 ms: attempt 0 waits 400, 1 waits 800, 2 waits 1600,
         * and 5 (which would be 12800) waits 8000. max(0, …) keeps a negative attempt from
         * producing a negative shift.
         */
        fun backoffMs(attempt: Int): Long = min(8000L, (1L shl max(0, attempt)) * 400L)
    }
}
