/*
 * Wraps the login controller's verify call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsVerify(private val controller: LoginController) : () -> Unit {
    override fun invoke() {
        controller.verify()
    }
}
