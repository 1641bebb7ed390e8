/*
 * Adapts a phone-number string callback into a direct call of the controller's onPhoneInput.
 */
package app.xgo.captain

import app.xgo.captain.login.LoginController

internal class LoginActionsPhoneInput(private val controller: LoginController) : (String) -> Unit {
    override fun invoke(phone: String) {
        controller.onPhoneInput(
            phone
        )
    }
}
