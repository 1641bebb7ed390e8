/*
 * Holds one package's id, name, trip count and price.
 */
package app.xgo.captain.packages

data class Pkg(val id: Long, val name: String, val trips: Long, val price: Long)
