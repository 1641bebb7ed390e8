/*
 * Wraps the session's retryNow call as a no-argument function value.
 */
package app.xgo.captain

import app.xgo.captain.core.Session

internal class RootRetryNow(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.retryNow()
    }
}
