/*
 * Wraps the login controller's sendCode call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsSendCode(private val controller: LoginController) : () -> Unit {
    override fun invoke() {
        controller.sendCode()
    }
}
