package app.xgo.captain.ride

import app.xgo.captain.net.Api

import org.json.JSONObject

/** Posts the captain's rating of the customer for ride [id]. */
internal suspend fun RideController.sendRatingRequest(id: Long, body: JSONObject?): Api.Result {
    // A null body throws NullPointerException here, before any request is sent.
    return api.post("/captain/ride/$id/rate-customer", body!!)
}
