/*
 * Wraps the wallet controller's cancelXfer call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteCancelXfer(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.cancelXfer()
    }
}
