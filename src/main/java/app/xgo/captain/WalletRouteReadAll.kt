/*
 * Wraps the wallet controller's readAll call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteReadAll(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.readAll()
    }
}
