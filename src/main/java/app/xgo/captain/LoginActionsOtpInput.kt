/*
 * Passes an entered one-time code straight to the controller's onOtpInput.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsOtpInput(private val controller: LoginController) : (String) -> Unit {
    override fun invoke(code: String) {
        controller.onOtpInput(code)
    }
}
