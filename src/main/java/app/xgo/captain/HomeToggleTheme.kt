/*
 * Unlike HomeSetTheme, passes no value, so HomeController.toggleTheme decides the new theme.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class HomeToggleTheme(private val home: HomeController) : () -> Unit {
    override fun invoke() = home.toggleTheme()
}
