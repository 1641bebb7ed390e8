/*
 * Six phases; ordinal order follows declaration, so IDLE has ordinal zero.
 */
package app.xgo.captain.core

enum class FeedPhase { IDLE, LOADING, LIST, EMPTY, STALE, ERROR }
