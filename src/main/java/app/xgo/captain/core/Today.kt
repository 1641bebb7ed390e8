/*
 * Keeps rides and gross as required numbers, while commission and net may be null.
 */
package app.xgo.captain.core

data class Today(val rides: Int, val gross: Long, val commission: Long?, val net: Long?)
