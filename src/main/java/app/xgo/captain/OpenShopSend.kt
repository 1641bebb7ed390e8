package app.xgo.captain

import app.xgo.captain.wallet.ShopContests

/**
 * Adapts ShopContests.send into a () -> Unit callback object.
 */
internal class OpenShopSend(private val receiver: ShopContests) : () -> Unit {
    override fun invoke() = receiver.send()
}
