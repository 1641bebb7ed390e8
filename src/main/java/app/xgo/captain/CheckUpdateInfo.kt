/*
 * Fetches a JSON document over HTTP, adding the constructor's timestamp as a query parameter, and
 * returns it parsed. It returns null on any non-200 status and on any error thrown along the way.
 */
package app.xgo.captain

import kotlinx.coroutines.CoroutineScope
import app.xgo.captain.net.Api
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

internal class CheckUpdateInfo(private val now: Long) : suspend (CoroutineScope) -> JSONObject? {
    override suspend fun invoke(scope: CoroutineScope): JSONObject? {
        return try {
            // the timestamp parameter keeps caches from serving an old file
            val url = URL(Api.host("https://updates.example") + "/apps/xgo-captain.json?t=$now")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.useCaches = false
            try {
                // Any status other than 200 returns null without reading the body, and the finally
                // block still disconnects.
                if (conn.responseCode != 200) return null
                return JSONObject(
                    InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().readText()
                )
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            null
        }
    }
}
