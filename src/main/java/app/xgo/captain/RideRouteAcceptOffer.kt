/*
 * Passes the offer id and the heldMs value, in that order, to the home controller's acceptOffer.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class RideRouteAcceptOffer(private val controller: HomeController) : (Long, Long) -> Unit {
    override fun invoke(offerId: Long, heldMs: Long) {
        controller.acceptOffer(offerId, heldMs)
    }
}
