package app.xgo.captain.ride

/** Ride actions, each with its path segment. */
enum class RideAction(val path: String) {
    /**
     * The path string, not the constant name, is the segment sent.
     */
    ARRIVED("arrived"),
    START("start"),
    DONE("done"),
}
