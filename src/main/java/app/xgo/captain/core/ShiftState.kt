package app.xgo.captain.core

import app.xgo.captain.frame.GpsHealth

/**
 * UI-facing snapshot of the shift.
 */
sealed interface ShiftState {
    /** No active shift. [error] carries an error message; [denied] flags a denial. */
    data class Off(
        val error: String? = null,
        val denied: Boolean = false,
    ) : ShiftState

    /** Acquiring a GPS fix. [acc] is the current accuracy, if any. */
    data class Acquiring(
        val acc: Int?,
        val since: Long,
    ) : ShiftState

    /** Live shift. */
    data class On(
        val id: Long,
        val startedAt: String,
        val points: Int,
        val gps: GpsHealth,
        val acc: Int?,
        val lastFixAt: Long?,
    ) : ShiftState

    /** Shift is stopping. */
    data class Stopping(
        val id: Long,
        val startedAt: String,
    ) : ShiftState
}
