package app.xgo.captain

import app.xgo.captain.login.LoginController

/**
 * Adapts LoginController.fallbackVerify into a () -> Unit callback object.
 */
internal class LoginFallbackVerify(private val receiver: LoginController) : () -> Unit {
    override fun invoke() = receiver.fallbackVerify()
}
