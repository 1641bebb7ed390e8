/*
 * Exposes Core.confirmLogout as a no-argument function value for use as a callback.
 */
package app.xgo.captain

import app.xgo.captain.core.Core

internal class CoreConfirmLogout(private val core: Core) : () -> Unit {
    override fun invoke() = core.confirmLogout()
}
