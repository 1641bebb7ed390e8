/*
 * Holds a set of flags plus one text note; heat, radar and pins default on, while follow and
 * mapFailed default off.
 */
package app.xgo.captain.home

data class HomeUi(
    val heatOn: Boolean = true,
    val heatHasCells: Boolean = false,
    val heatNote: String = "",
    val mapFailed: Boolean = false,
    val radarOn: Boolean = true,
    val pinsOn: Boolean = true,
    val follow: Boolean = false,
)
