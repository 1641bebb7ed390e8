/*
 * Pairs a day label with that day's net amount, kept as a whole-number Long.
 */
package app.xgo.captain.wallet

data class DayNet(val day: String, val net: Long)
