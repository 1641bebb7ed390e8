/*
 * Passes the Boolean straight to HomeController.setTheme, so the caller chooses the resulting
 * state.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class HomeSetTheme(private val home: HomeController) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = home.setTheme(enabled)
}
