package app.xgo.captain.map

/** One heat grid cell. */
data class HeatCell(val lat: Double, val lng: Double, val n: Int)
