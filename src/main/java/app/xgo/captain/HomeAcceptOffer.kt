package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class HomeAcceptOffer(private val home: HomeController) : (Long, Long) -> Unit {
    /**
     * Both values pass through unchanged and in order: offer id first, then the hold time.
     */
    override fun invoke(offerId: Long, heldMs: Long) = home.acceptOffer(offerId, heldMs)
}
