/*
 * Forwards an id to the wallet controller's readOne as a one-argument callback.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRouteReadOne(private val controller: WalletController) : (Long) -> Unit {
    override fun invoke(id: Long) {
        controller.readOne(id)
    }
}
