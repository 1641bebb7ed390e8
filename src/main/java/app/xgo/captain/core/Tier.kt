/*
 * Value type whose equality compares id, name and color together.
 */
package app.xgo.captain.core

data class Tier(val id: Long, val name: String, val color: String)
