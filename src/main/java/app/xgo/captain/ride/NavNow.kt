/*
 * Guidance snapshot that NavMath.navNow produces for one position.
 */
package app.xgo.captain.ride

data class NavNow(val step: NavStep?, val then: NavStep?, val toStep: Double, val left: Double, val off: Double, val roadBearing: Double?)
