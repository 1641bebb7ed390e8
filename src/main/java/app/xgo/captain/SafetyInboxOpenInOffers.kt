/*
 * Calls Safety.openInbox, the same call that SafetyInboxOpenInTopBar makes.
 */
package app.xgo.captain

import app.xgo.captain.safety.Safety

internal class SafetyInboxOpenInOffers(private val safety: Safety) : () -> Unit {
    override fun invoke() = safety.openInbox()
}
