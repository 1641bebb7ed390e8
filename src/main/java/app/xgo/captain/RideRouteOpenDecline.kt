/*
 * Forwards an offer id to the home controller's openDecline as a one-argument callback.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class RideRouteOpenDecline(private val controller: HomeController) : (Long) -> Unit {
    override fun invoke(offerId: Long) {
        controller.openDecline(
            offerId
        )
    }
}
