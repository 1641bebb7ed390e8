/*
 * Turns Docs.open into a () -> Unit, so it can be handed over as a callback.
 */
package app.xgo.captain

import app.xgo.captain.account.Docs

internal class DocsOpen(private val docs: Docs) : () -> Unit {
    override fun invoke() = docs.open()
}
