package app.xgo.captain.home

import app.xgo.captain.net.Api

// عقد الـ backend:
//  POST /captain/ride/:id/decline
internal fun HomeController.declineDirectRequest(id: Long): Api.Result {
    // Same decline endpoint as doDeclineRequest; editing this path leaves that one unchanged.
    return api.post("/captain/ride/$id/decline")
}
