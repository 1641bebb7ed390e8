/*
 * Exposes the shop's send call as a no-argument function object.
 */
package app.xgo.captain

import app.xgo.captain.wallet.ShopContests

internal class OpenShopSend(private val shop: ShopContests) : () -> Unit {
    override fun invoke() = shop.send()
}
