/*
 * Passes the banner unchanged to HomeController.onBanner, and no packages-specific context reaches
 * the controller alongside it.
 */
package app.xgo.captain

import app.xgo.captain.frame.BannerDef
import app.xgo.captain.home.HomeController

internal class HomeOnBannerInPackages(private val home: HomeController) : (BannerDef) -> Unit {
    override fun invoke(banner: BannerDef) { home.onBanner(banner) }
}
