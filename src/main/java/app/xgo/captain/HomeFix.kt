/*
 * Forwards each text value unchanged to HomeController.onFix through a (String) -> Unit.
 */
package app.xgo.captain

import app.xgo.captain.home.HomeController

internal class HomeFix(private val home: HomeController) : (String) -> Unit {
    override fun invoke(text: String) = home.onFix(text)
}
