/*
 * Forwards each string value to the shop's onAmount handler unchanged.
 */
package app.xgo.captain

import app.xgo.captain.wallet.ShopContests

internal class OpenShopOnAmount(private val shop: ShopContests) : (String) -> Unit {
    override fun invoke(value: String) = shop.onAmount(value)
}
