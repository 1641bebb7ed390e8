/*
 * Wraps the ride controller's askNoGps call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.ride.RideController

internal class RideRouteAskNoGps(private val controller: RideController) : () -> Unit {
    override fun invoke() {
        controller.askNoGps()
    }
}
