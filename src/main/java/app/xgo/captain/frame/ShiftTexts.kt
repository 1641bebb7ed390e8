/*
 * Shift strip texts that FrameText.shiftTexts builds for each phase: title, subtitle and dot tone.
 */
package app.xgo.captain.frame

data class ShiftTexts(val title: String, val sub: String, val dot: Tone)
