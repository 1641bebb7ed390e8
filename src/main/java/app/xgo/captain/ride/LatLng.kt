/*
 * A geographic point as latitude and longitude doubles, compared by value.
 */
package app.xgo.captain.ride

data class LatLng(val lat: Double, val lng: Double)
