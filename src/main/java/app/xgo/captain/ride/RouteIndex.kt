package app.xgo.captain.ride

// Route points with their cumulative distances and the total length.
data class RouteIndex(val pts: List<LatLng>, val cum: List<Double>, val total: Double)
