/*
 * Wraps the ride controller's onPrimary call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.ride.RideController

internal class RideRoutePrimary(private val controller: RideController) : () -> Unit {
    override fun invoke() {
        controller.onPrimary()
    }
}
