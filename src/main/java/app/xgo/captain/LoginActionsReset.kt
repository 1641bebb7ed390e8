/*
 * Wraps the login controller's reset call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsReset(private val controller: LoginController) : () -> Unit {
    override fun invoke() {
        controller.reset()
    }
}
