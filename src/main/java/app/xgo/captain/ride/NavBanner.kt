/*
 * Turn banner contents: arrow glyph, distance text, instruction and an optional next-turn hint.
 */
package app.xgo.captain.ride

data class NavBanner(val arrow: String, val dist: String, val text: String, val then: String?)
