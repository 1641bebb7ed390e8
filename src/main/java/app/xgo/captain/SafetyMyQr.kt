/*
 * Wraps Safety.openMyQr as a no-argument callback bound to one Safety instance.
 */
package app.xgo.captain

import app.xgo.captain.safety.Safety

internal class SafetyMyQr(private val safety: Safety) : () -> Unit {
    override fun invoke() = safety.openMyQr()
}
