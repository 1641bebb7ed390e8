/*
 * The three outcomes of the documents fetch: Loading, Error or Ok.
 */
package app.xgo.captain.account

sealed interface DocsState {
    data object Loading : DocsState
    data class Error(val text: String) : DocsState
    data class Ok(val confirmed: Boolean, val docs: List<Doc>) : DocsState
}
