/*
 * Immutable pair of a State and a list of Long values named fresh.
 */
package app.xgo.captain.core

data class FeedApply(val state: State, val fresh: List<Long>)
