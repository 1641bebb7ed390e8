package app.xgo.captain.frame

/** GPS health as shown by the indicator. */
enum class GpsHealth { OK, WEAK, LOST, DENIED }
