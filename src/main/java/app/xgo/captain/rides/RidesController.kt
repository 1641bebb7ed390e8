package app.xgo.captain.rides

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The /captain/rides read model, loaded one week per page. Each [open] starts a
 * new generation (gen), so late pages of an earlier session are discarded; a
 * transport/server error surfaces as a short message.
 */
class RidesController(private val api: Api, private val scope: CoroutineScope) {

    var weeks by mutableStateOf<List<RidesWeek>>(emptyList()); internal set
    internal var next = 0
    var more by mutableStateOf(false); internal set
    var loading by mutableStateOf(false); internal set
    var err by mutableStateOf<String?>(null); internal set

    private var gen = 0

    /**
     * Resets the list (bumping gen) and clears any error; when `fetch` is set the
     * first week is loaded right away.
     */
    fun open(fetch: Boolean) {
        // loading is cleared here because an old-generation load skips its finally reset.
        gen++; next = 0; weeks = emptyList(); more = false; err = null; loading = false
        if (fetch) {
            load(gen)
        }
    }

    fun loadMore() = load(gen)

    /** Fetch the next week; a late page from a cancelled generation is dropped. */
    private fun load(token: Int) {
        loading = true
        scope.launch {
            try {
                val j = withContext(Dispatchers.IO) { api.get("/captain/rides?week=$next", 1) }
                val w = RidesWeek.parse(j.data)
                // Checked after the request and parse, so a page arriving after open() bumped gen
                // is dropped, not appended to the new list.
                if (token != gen) return@launch
                weeks = weeks + w
                // The cursor follows the week the server returned: a page for week 2 makes the
                // next request week=3.
                next = w.week + 1
                more = w.hasMore
                err = null
            } catch (e: Exception) {
                if (token != gen) return@launch
                // Errors other than ApiError show a fixed fallback message.
                err = (e as? ApiError)?.text ?: "ما قدرنا نجيب المشاوير"
            } finally { if (token == gen) loading = false }
        }
    }
}
