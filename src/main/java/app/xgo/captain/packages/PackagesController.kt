package app.xgo.captain.packages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.xgo.captain.core.Store
import app.xgo.captain.format.Fmt
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBody
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Captain packages — the controller for the bottom-sheet packages
 * screen. It loads the packages list on demand when the sheet opens
 * and runs the confirm-then-buy flow. Failures stay INSIDE the
 * confirm sheet; only a success closes it with the "تم" toast.
 */
class PackagesController(
    private val store: Store,
    private val api: Api,
    private val scope: CoroutineScope,
    private val sheets: Sheets,
    private val toasts: Toasts,
    private val statusNow: () -> Unit,
) {
    var data by mutableStateOf<PackagesData?>(null)
        private set
    var err by mutableStateOf<String?>(null)
        private set

    /**
     * Bumped by every open(); a load whose captured value no longer matches drops its result.
     */
    private var gen = 0

    fun open() {
        // Captured before clearing state so this load can tell whether it is still current.
        val my = ++gen
        data = null
        err = null
        if (!store.get().packagesOn) return   // opt-in — never touch the
                                             // network when the flag's off
        load(my)
    }

    private fun load(my: Int) {
        scope.launch {
            val parsed = try {
                val res = withContext(Dispatchers.IO) {
                    api.get("/captain/packages", 1)
                }
                PackagesData.parse(res.data)
            } catch (e: Exception) {
                // Only the current load may set an error; ApiError text wins over the generic
                // message.
                if (my == gen) err = (e as? ApiError)?.text ?: "ما قدرنا نجيب الباقات"
                return@launch
            }
            // A newer open() superseded this load.
            if (my != gen) return@launch
            // Disabled leaves data null and clears the flag, so the next open() returns without a
            // request.
            if (!parsed.enabled) {
                // The server reports packages as disabled: drop the
                // stale local flag.
                store.set { it.copy(packagesOn = false) }
                return@launch
            }
            data = parsed
        }
    }

    fun buy(p: Pkg) {
        // Read without bumping, so the post-purchase reload is dropped if the sheet was reopened
        // meanwhile.
        val my = gen
        val bal = store.get().wallet?.balance
        val tripsStr = Fmt.num(p.trips)
        val priceStr = Fmt.money(p.price)
        val balStr = bal?.let { " (رصيدك ${Fmt.money(it)})" } ?: ""
        val opts = listOf(
            SheetBtn("إي، اشتري", BtnStyle.PRIMARY, "ok"),
            SheetBtn("لا، رجوع", BtnStyle.SECONDARY, "cancel"),
        )
        val spec = SheetSpec(
            id = "pkg-sheet",
            title = "تشتري «${p.name}»؟",
            body = { SheetBody("رح ينخصم $priceStr من رصيدك$balStr — $tripsStr مشوار بلا عمولة") },
            tone = "info",
            buttons = opts,
        ) { id ->
            if (id != "ok") return@SheetSpec false
            sheets.update {
                it.copy(buttons = listOf(opts[0].copy(label = "عم نشتري…"), opts[1]), busy = true, error = null)
            }
            scope.launch {
                try {
                    val res = withContext(Dispatchers.IO) {
                        api.post("/captain/packages/${p.id}/buy")
                    }
                    // Balance applies only when present and non-null; toLong truncates, e.g.
                    // 1250.9 becomes 1250. A null wallet stays null.
                    val bal = res.data.takeIf { it.has("balance") && !it.isNull("balance") }?.optDouble("balance")?.toLong()
                    if (bal != null) {
                        store.set { it.copy(wallet = it.wallet?.copy(balance = bal)) }
                    }
                    // Closed before the toast and status refresh so success is only reported after
                    // leaving the sheet.
                    sheets.close("done")
                    toasts.show("تم — الباقة صارت فعّالة")
                    statusNow()
                    // Refresh the list, but only if no newer open()
                    // happened in the meantime.
                    if (my == gen) load(my)
                } catch (e: Exception) {
                    // Keep the confirm sheet open with its original
                    // buttons and show the failure there.
                    sheets.update {
                        it.copy(buttons = opts, busy = false, error = (e as? ApiError)?.text ?: "ما زبط الشراء — جرّب تاني")
                    }
                }
            }
            // Returned as soon as the purchase is launched, before its result arrives.
            true
        }
        scope.launch { sheets.open(spec) }
    }
}
