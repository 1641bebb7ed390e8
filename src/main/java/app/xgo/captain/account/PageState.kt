/*
 * Wraps a page's load as one of three states: Loading, Ok with a value, or Error with text.
 */
package app.xgo.captain.account

// Loading/error/result envelope for pages.
sealed interface PageState<out T> {
    data object Loading : PageState<Nothing>
    data class Ok<T>(val v: T) : PageState<T>
    data class Error(val text: String) : PageState<Nothing>
}
