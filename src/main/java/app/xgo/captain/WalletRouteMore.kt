/*
 * Wraps the wallet controller's more call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteMore(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.more()
    }
}
