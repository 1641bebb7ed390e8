/*
 * Wraps the wallet controller's doSubmit call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteSubmit(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.doSubmit()
    }
}
