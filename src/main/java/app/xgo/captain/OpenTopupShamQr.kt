/*
 * Exposes the wallet controller's shamQr call as a no-argument function object.
 */
package app.xgo.captain

import app.xgo.captain.wallet.WalletController

internal class OpenTopupShamQr(private val controller: WalletController) : () -> Unit {
    override fun invoke() = controller.shamQr()
}
