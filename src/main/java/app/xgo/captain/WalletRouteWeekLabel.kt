/*
 * Returns the wallet controller's label text for the given week, exposing weekLabel as a function
 * value.
 */
package app.xgo.captain

import app.xgo.captain.wallet.TxWeek
import app.xgo.captain.wallet.WalletController

internal class WalletRouteWeekLabel(private val controller: WalletController) : (TxWeek) -> String {
    override fun invoke(week: TxWeek): String {
        return controller.weekLabel(week)
    }
}
