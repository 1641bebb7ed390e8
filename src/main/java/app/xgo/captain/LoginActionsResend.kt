/*
 * Wraps the login controller's resend call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsResend(private val controller: LoginController) : () -> Unit {
    override fun invoke() {
        controller.resend()
    }
}
