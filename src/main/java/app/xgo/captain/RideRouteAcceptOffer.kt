package app.xgo.captain

import app.xgo.captain.home.HomeController

/**
 * Passes both Long arguments to acceptOffer in the same order.
 */
internal class RideRouteAcceptOffer(private val controller: HomeController) : (Long, Long) -> Unit {
    override fun invoke(p1: Long, p2: Long) {
        controller.acceptOffer(p1, p2)
    }
}
