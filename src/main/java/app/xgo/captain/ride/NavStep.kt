/*
 * One maneuver; plan sets at to its distance along the route.
 */
package app.xgo.captain.ride

data class NavStep(val lat: Double, val lng: Double, val text: String, val maneuver: String, val meters: Double, val at: Double = 0.0)
