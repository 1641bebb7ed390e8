/*
 * Ride points and route lists that RideMap draws and frames.
 */
package app.xgo.captain.map

import app.xgo.captain.ride.LatLng

data class RideMapData(
    val pickup: LatLng?, val dest: LatLng?, val route: List<LatLng>?, val approach: List<LatLng>?, val me: LatLng?,
    val shiftOn: Boolean = false,
)
