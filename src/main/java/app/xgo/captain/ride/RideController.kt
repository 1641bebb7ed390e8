package app.xgo.captain.ride

import app.xgo.captain.net.ApiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts a ride action (arrived / start / done) and applies the result to the controller.
 */
internal suspend fun RideController.runActionBody(noGps: Boolean, id: Long, action: RideAction) {
        try {
            // No-GPS sends the captain's confirmation; else the current point.
            var body = if (noGps) JSONObject().put("no_gps", true)
                       .put("reason", "captain_confirmed_no_gps")
                       else pointBody()
            val r = try {
                withContext(Dispatchers.IO) { api.post("/captain/ride/$id/${action.path}", body) }.data
            } catch (e: ApiError) {
                // The server wants a GPS point: take one fresh fix and retry once.
                // Never for the no-GPS branch or when a point was already sent.
                if (e.code != "needs_gps" || body.has("lat") || noGps) throw e
                // With no fix, the original needs_gps error propagates to the outer catch.
                val fresh = locator.current(12_500) ?: throw e
                body = JSONObject().put("lat", fresh.lat).put("lng", fresh.lng).also {
                    // Accuracy is sent rounded to a whole number, and only when the fix has one.
                    fresh.accuracy?.let { a -> it.put("accuracy", Math.round(a)) }
                }
                withContext(Dispatchers.IO) { api.post("/captain/ride/$id/${action.path}", body) }.data
            }
            // navigated off this ride mid-flight → ignore the result (don't mutate it)
            if (shownId != id || data == null) return@runActionBody
            if (action == RideAction.DONE) {
                // texts[] / single text fallback
                val textArray = r.optJSONArray("texts")
                val texts = if (textArray == null)
                    // The has/isNull guard is needed because optString returns "" for a missing
                    // key and "null" for a JSON null.
                    listOfNotNull(r.optString("text").takeIf { r.has("text") && !r.isNull("text") })
                else (0 until textArray.length()).map { textArray.optString(it) }
                val receipt = RideLogic.receiptFrom(r.optJSONObject("receipt"), texts)
                if (receipt != null) // persist before showing
                    prefs.edit().putString("captain2:receipt:$id", receipt.toJson().toString()).apply()
                // data is non-null here because of the check above.
                data = data!!.copy(stage = "DONE")
                // The ride is cleared from the feed before pollNow, so the poll starts without it.
                store.set { it.copy(feed = it.feed.copy(ride = null)) }
                pollNow(); statusNow()
                if (receipt != null) showReceipt(id, receipt)
            } else {
                data = data!!.copy(stage = if (action == RideAction.ARRIVED) "ARRIVED" else "IN_RIDE")
                msg = r.optString("text").takeIf { r.has("text") && !r.isNull("text") }
                    ?: if (action == RideAction.ARRIVED) "سجّلنا وصولك — الزبون وصلته رسالة" else "بلّشت المشوار — الله معك"
                approach = null
                refreshApproach() // re-tick the hint immediately for the new stage
                pollNow()
            }
        } catch (e: Exception) {
            val a = e as? ApiError
            // A 404 not_found on START is stored in prefs as the "no-start" flag and returns
            // without a failure message. The finally block still clears busy.
            if (action == RideAction.START && a?.status == 404 && a.code == "not_found") {
                prefs.edit().putString("captain2:no-start", "1").apply(); noStart = true
                return@runActionBody
            }
            if (action == RideAction.DONE && (a?.code == "far" || a?.code == "needs_gps")) rejected = true
            if (a?.status == 429 && noGps)
                // The cap is stored under today's key, so it only applies for that day.
                prefs.edit().putString("captain2:nogps-cap", todayKey()).apply() // remember today's no-GPS cap
            showFailure(action, a?.text ?: "ما زبط — جرّب تاني", noGps)
        } finally { busy = null }
}
