/*
 * Pairs a route index with steps sorted by distance along it.
 */
package app.xgo.captain.ride

data class NavPlan(val ri: RouteIndex, val steps: List<NavStep>)
