/*
 * Immutable snapshot of an approach route, with its distance, duration and flags.
 */
package app.xgo.captain.ride

data class Approach(val at: Long, val pos: LatLng, val points: List<LatLng>?, val meters: Double?, val seconds: Double?, val none: Boolean, val nav: Boolean = false)
