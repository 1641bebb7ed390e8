/*
 * Groups three whole-number Long totals, for trips, cash and earnings, with no logic of its own.
 */
package app.xgo.captain.wallet

data class StatsPart(val trips: Long, val cash: Long, val earnings: Long)
