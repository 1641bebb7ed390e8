package app.xgo.captain.map

import app.xgo.captain.net.Api
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Provides the base map style: the Google style when the gmap probe
 * reports it on, otherwise a boosted copy of the bundled style.
 */
class MapStyleSource(
    private val api: Api,
    private val scope: CoroutineScope,
    private val origin: String,
) {
    /**
     * Created on first use and then reused, so later base() calls await the same probe instead of
     * asking again.
     */
    private var googleProbe: Deferred<Boolean>? = null
    private val styles = HashMap<String, JSONObject>()

    private fun probeGoogle(): Deferred<Boolean> {
        var d = googleProbe
        if (d == null) {
            d = scope.async {
                // A failed request, or no answer within 2500 ms, counts as off, so awaiting the
                // probe never throws.
                withTimeoutOrNull(2500) {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            api.get("/app/gmap?app=captain", 0)
                        }.data.optBoolean("on")
                    }.getOrDefault(false)
                } ?: false
            }
            googleProbe = d
        }
        return d
    }

    /** Returns the base style for [dark]; loaded styles are cached per path. */
    suspend fun base(dark: Boolean): JSONObject {
        val path = if (dark) {
            MapStyles.DARK_URL
        } else {
            MapStyles.DAY_URL
        }
        // Started before the asset load so that the probe and the load run at the same time.
        val probe = probeGoogle()
        var style = styles[path]
        if (style == null) {
            val raw = withContext(Dispatchers.IO) { api.asset(path) }
            style = JSONObject(raw)
            styles[path] = style
        }
        val on = probe.await()
        return if (on) {
            MapStyles.googleStyle(style, dark, origin)
        } else {
            // Boosts a copy made by reparsing, so the cached style stays as it was loaded.
            MapStyles.boost(JSONObject(style.toString()), dark)
        }
    }
}
