/*
 * Holds a star count and a note, with callbacks that report edits to each.
 */
package app.xgo.captain.ride

class CustomerRating(val stars: Int, val note: String, val onStars: (Int) -> Unit, val onNote: (String) -> Unit)
