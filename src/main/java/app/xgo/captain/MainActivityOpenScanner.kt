/*
 * Holds a MainActivity reference and calls its openScanner on each invocation.
 */
package app.xgo.captain

internal class MainActivityOpenScanner(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openScanner()
}
