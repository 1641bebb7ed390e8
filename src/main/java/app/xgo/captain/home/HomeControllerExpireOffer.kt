package app.xgo.captain.home

import app.xgo.captain.core.Offer
import app.xgo.captain.net.Api

// عقد الـ backend:
//  POST /captain/ride/:id/pass
internal fun HomeController.expireOfferRequest(offer: Offer): Api.Result {
    // Expiry posts to pass, not decline, keyed by the offer's id.
    return api.post("/captain/ride/${offer.id}/pass")
}
