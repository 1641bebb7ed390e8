/*
 * Forwards a banner definition to the home controller's onBanner as a single-argument callback.
 */
package app.xgo.captain

import app.xgo.captain.frame.BannerDef
import app.xgo.captain.home.HomeController

internal class WalletRouteOnBanner(private val controller: HomeController) : (BannerDef) -> Unit {
    override fun invoke(banner: BannerDef) {
        controller.onBanner(banner)
    }
}
