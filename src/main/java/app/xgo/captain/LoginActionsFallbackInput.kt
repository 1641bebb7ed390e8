/*
 * Forwards fallback text input unchanged to the login controller's onFallbackInput handler.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsFallbackInput(private val controller: LoginController) : (String) -> Unit {
    override fun invoke(text: String) {
        controller.onFallbackInput(text)
    }
}
