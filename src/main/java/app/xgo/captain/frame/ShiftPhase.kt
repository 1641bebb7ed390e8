package app.xgo.captain.frame

/** The shift state machine. */
enum class ShiftPhase { OFF, ACQUIRING, ON, STOPPING }
