/*
 * Wraps the wallet controller's doPreview call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class WalletRoutePreview(private val controller: WalletController) : () -> Unit {
    override fun invoke() {
        controller.doPreview()
    }
}
