/*
 * Wraps the ride controller's askDone call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.ride.RideController

internal class RideRouteAskDone(private val controller: RideController) : () -> Unit {
    override fun invoke() {
        controller.askDone()
    }
}
