/*
 * Exposes the controller's fallbackVerify call as a no-argument function object.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginFallbackVerify(private val controller: LoginController) : () -> Unit {
    override fun invoke() = controller.fallbackVerify()
}
