/*
 * Persists the offline point queue in SharedPreferences as one JSON array. The constructor reloads
 * saved points into the inherited map m. saved() rewrites the whole array from m.
 */
package app.xgo.captain.shift

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class PrefsPointStore(private val prefs: SharedPreferences) : MemoryPointStore() {
    companion object { const val KEY = "captain2:points" }

    init {
        // Load the persisted points; an unreadable value is ignored.
        runCatching {
            // A missing key parses as an empty array. Any parse error ends the loop, and points
            // already loaded stay in m.
            val arr = JSONArray(prefs.getString(KEY, "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Null accuracy and speed round-trip through JSONObject.NULL. beat reads as false
                // when an entry lacks it.
                val p = QueuedPoint(
                    shiftId = o.getLong("shiftId"),
                    seq = o.getLong("seq"),
                    lat = o.getDouble("lat"),
                    lng = o.getDouble("lng"),
                    accuracy = if (o.isNull("accuracy")) null else o.getInt("accuracy"),
                    speed = if (o.isNull("speed")) null else o.getDouble("speed"),
                    at = o.getLong("at"),
                    beat = o.optBoolean("beat"),
                )
                // Keyed by shiftId:seq, so a repeated pair keeps the last entry read.
                m["${p.shiftId}:${p.seq}"] = p
            }
        }
    }

    override fun saved() {
        val arr = JSONArray()
        m.values.forEach { p ->
            arr.put(JSONObject()
                .put("shiftId", p.shiftId).put("seq", p.seq)
                .put("lat", p.lat).put("lng", p.lng)
                .put("accuracy", p.accuracy ?: JSONObject.NULL)
                .put("speed", p.speed ?: JSONObject.NULL)
                .put("at", p.at).put("beat", p.beat))
        }
        // apply() writes asynchronously, and the full queue is rewritten on each save.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }
}
