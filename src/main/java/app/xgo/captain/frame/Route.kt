package app.xgo.captain.frame

/** The app's screens, by route name. */
enum class Route { OFFERS, RIDE, WALLET, ACCOUNT, RIDES, PACKAGES, LOGIN }
