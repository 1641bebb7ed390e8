package app.xgo.captain

import app.xgo.captain.home.HomeController

// Lets the map notify the home controller once its state is available.
internal fun hookMapReady(home: HomeController) {
    // The registered callback uses nothing the map passes; it only calls onMapReady.
    home.map.onState = { home.onMapReady() }
}
