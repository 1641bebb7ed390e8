/*
 * Exposes the controller's toggleManual call as a no-argument function object.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginToggleManual(private val controller: LoginController) : () -> Unit {
    override fun invoke() = controller.toggleManual()
}
