/*
 * Holds a ban's end time as text and an optional reason.
 */
package app.xgo.captain.core

data class Ban(val until: String, val reason: String?)
