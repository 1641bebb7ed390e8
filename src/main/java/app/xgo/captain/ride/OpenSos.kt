package app.xgo.captain.ride

import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The ride's SOS, sent through the server. GPS is best-effort — a null fix sends `{}`.
 *
 * Returns `(reachedServer, (call, message))`. Up to three attempts: a transient 0/5xx failure backs
 * off and retries, any other [ApiError] status stops at once.
 */
suspend fun openSos(controller: RideController, id: Long): Pair<Boolean, Pair<String?, String>> {
    // The stored position comes first. Otherwise a fresh fix is tried for up to 6000 ms, and null
    // sends an empty body.
    val loc = controller.store.get().pos?.let { LatLng(it.lat, it.lng) }
        ?: controller.locator.current(6_000L)?.let { LatLng(it.lat, it.lng) }
    return try {
        val body = if (loc != null) JSONObject().put("lat", loc.lat).put("lng", loc.lng) else JSONObject()
        var data: JSONObject? = null
        var lastErr: ApiError? = null
        var attempt = 0
        while (attempt < 3) {
            try {
                val first = withContext(Dispatchers.IO) { controller.api.post("/captain/ride/$id/sos", body) }
                data = first.data
                break
            } catch (e3: ApiError) {
                lastErr = e3
                // definitive 4xx → stop; transient 0/5xx → back off + retry.
                if (e3.status != 0 && e3.status < 500) break
                delay(Api.backoffMs(attempt))
            }
            attempt++
        }
        // If every attempt failed, the last error is rethrown so the outer catch turns it into the
        // failure message.
        val d = data ?: throw (lastErr ?: Exception())
        val call = d.optString("call")
        val success = if (loc != null)
            "الإدارة وصلها موقعك وعم تتواصل. إذا فيك اتصل بالطوارئ."
        else
            "الإدارة وصلها التنبيه (الموقع ما وصل — شغّل الـGPS)."
        // A call value is passed on only when the key exists and is non-empty. Otherwise it is
        // null.
        Pair(true, Pair(if (d.has("call") && call.isNotEmpty()) call else null, success))
    } catch (e: Exception) {
        val a = e as? ApiError
        val msg = a?.text ?: "ما وصل التنبيه — جرّب كمان مرة أو اتصل بالطوارئ"
        Pair(false, Pair(null, msg))
    }
}
