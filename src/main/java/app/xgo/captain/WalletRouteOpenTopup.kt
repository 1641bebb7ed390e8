/*
 * Wraps the activity's openTopup call as a no-argument function value.
 */
package app.xgo.captain

internal class WalletRouteOpenTopup(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openTopup()
    }
}
