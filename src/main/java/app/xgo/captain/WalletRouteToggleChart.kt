/*
 * Wraps the wallet controller's toggleChart call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteToggleChart(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.toggleChart()
    }
}
