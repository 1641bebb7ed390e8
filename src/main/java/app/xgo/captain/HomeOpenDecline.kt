/*
 * Forwards an offer id unchanged to HomeController.openDecline as a (Long) -> Unit callback.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class HomeOpenDecline(private val home: HomeController) : (Long) -> Unit {
    override fun invoke(offerId: Long) = home.openDecline(offerId)
}
