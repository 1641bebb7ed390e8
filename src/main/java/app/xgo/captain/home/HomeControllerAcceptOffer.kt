package app.xgo.captain.home

import app.xgo.captain.net.Api

import org.json.JSONObject

// عقد الـ backend:
//  POST /captain/ride/:id/accept  body: {slide_ms}
internal fun HomeController.acceptOfferRequest(id: Long, ms: Long): Api.Result {
    // The caller's ms value is sent unchanged as the slide_ms field.
    val bdy = JSONObject().put("slide_ms", ms)
    return api.post("/captain/ride/$id/accept", bdy)
}
