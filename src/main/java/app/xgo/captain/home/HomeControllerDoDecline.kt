package app.xgo.captain.home

import app.xgo.captain.net.Api

// عقد الـ backend:
//  POST /captain/ride/:id/decline
internal fun HomeController.doDeclineRequest(id: Long): Api.Result {
    // Sends no body; the ride id in the path is all the backend gets.
    return api.post("/captain/ride/$id/decline")
}
