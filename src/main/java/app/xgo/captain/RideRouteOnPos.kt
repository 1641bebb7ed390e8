/*
 * Calls the ride controller's onPos from a suspend function that takes a coroutine scope.
 */
package app.xgo.captain

import app.xgo.captain.ride.RideController
import kotlinx.coroutines.CoroutineScope

internal class RideRouteOnPos(private val ride: RideController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ride.onPos()
    }
}
