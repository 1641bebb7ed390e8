package app.xgo.captain

import app.xgo.captain.wallet.ShopContests

/**
 * Forwards the raw amount string unchanged to ShopContests.onAmount.
 */
internal class OpenShopOnAmount(private val receiver: ShopContests) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onAmount(value)
}
