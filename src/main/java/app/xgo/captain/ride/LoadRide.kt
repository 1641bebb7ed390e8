package app.xgo.captain.ride

import app.xgo.captain.net.ApiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the ride detail, updates data, handles errors and schedules the next poll. */
suspend fun loadRide(controller: RideController, my: Int, id: Long, quiet: Boolean) {
    try {
        val res = withContext(Dispatchers.IO) { controller.api.get("/captain/ride/$id", if (!quiet) 1 else 0) }
        // A newer load started or another ride is shown, so this response is stale and is dropped
        // without scheduling another poll.
        if (my != controller.seq || controller.shownId != id) return
        val previous = controller.data
        val current = RideDetail.parse(res.data.getJSONObject("ride"))
        controller.data = current
        controller.setError(null)
        // The ride was active before this fetch and is now cancelled.
        if (previous != null && RideLogic.active(previous.status) && controller.data!!.status == "CANCELLED") {
            controller.showCancelled(controller.data)
        }
    } catch (e: Exception) {
        if (my != controller.seq || controller.shownId != id) return
        val a = e as? ApiError
        val existing = controller.data
        // A background poll on a ride that was active but is now "ride_gone" is treated as a
        // cancellation, not an error.
        if (quiet && existing != null && RideLogic.active(existing.status) && a?.code == "ride_gone") {
            controller.showCancelled(null)
            controller.data = existing.copy(status = "CANCELLED")
        } else if (!quiet) {
            controller.setError(a?.text ?: "ما قدرنا نجيب الطلب")
        }
    }
    // Reached after both success and handled errors, so polling continues after failures too.
    controller.refreshApproach()
    controller.schedulePoll()
}
