/*
 * Wraps Alerts.buzz as a (Long) -> Unit, forwarding each id unchanged.
 */
package app.xgo.captain

import app.xgo.captain.core.Alerts

internal class AlertsBuzz(private val alerts: Alerts) : (Long) -> Unit {
    override fun invoke(id: Long) = alerts.buzz(id)
}
