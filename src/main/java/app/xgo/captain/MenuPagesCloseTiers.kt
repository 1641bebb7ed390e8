/*
 * Wraps MenuPages.closeTiers as a () -> Unit, calling it once per invocation.
 */
package app.xgo.captain

import app.xgo.captain.account.MenuPages

internal class MenuPagesCloseTiers(private val menuPages: MenuPages) : () -> Unit {
    override fun invoke() = menuPages.closeTiers()
}
