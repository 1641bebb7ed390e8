/*
 * Wraps the ride controller's askCancel call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.ride.RideController

internal class RideRouteAskCancel(private val controller: RideController) : () -> Unit {
    override fun invoke() {
        controller.askCancel()
    }
}
