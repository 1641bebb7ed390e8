package app.xgo.captain.map

/** Zone reference: a position and a name, without a heat value. */
data class HeatZone(val lat: Double, val lng: Double, val name: String)
