/*
 * Exercises PackagesController over a Store, an Api and an unconfined coroutine scope, so launched
 * work starts on the calling thread. Sheets and Toasts are real instances that the assertions read
 * back, and the status callback only counts its calls. tap acts as the sheet host does: when the
 * sheet's onAction doesn't take the value, the sheet is closed with it. One test covers the
 * packages flag and the server switching the feature off. The other walks a purchase through
 * cancel, success and a refusal.
 */
package app.xgo.captain.packages

import app.xgo.captain.AppTest
import app.xgo.captain.core.Parse
import app.xgo.captain.core.State
import app.xgo.captain.core.Store
import app.xgo.captain.net.Api
import app.xgo.captain.ui.Sheets
import app.xgo.captain.ui.Toasts
import app.xgo.captain.wallet.signedApi
import app.xgo.captain.wallet.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PackagesControllerTest : AppTest() {
    private val sheets = Sheets(); private val toasts = Toasts()
    private var statusCalls = 0
    private fun controller(api: Api, store: Store) =
        PackagesController(store, api, CoroutineScope(Dispatchers.Unconfined), sheets, toasts) { statusCalls++ }

    /** What the sheet host does with a tapped button. */
    private fun tap(value: String) { if (sheets.current!!.onAction?.invoke(value) != true) sheets.close(value) }

    @Test fun gateAndServerSwitch() {
        val off = controller(Api({ "t" }, {}, "http://127.0.0.1:9"), Store())
        // With packagesOn false, open must not touch the Api at all, and the sleep gives any stray
        // request time to show up in err or data.
        off.open(); Thread.sleep(300)
        assertNull(off.err); assertNull(off.data)               // flag off: no request at all
        val store = Store(State(packagesOn = true))
        // The server reports the feature as disabled, so opening clears the store's packagesOn
        // flag instead of loading a list.
        server.config.put("packages_enabled", false)
        val c = controller(signedApi(server), store)
        c.open()
        until("flag dropped") { !store.get().packagesOn }
        assertNull(c.data)
        // Marks the packages path as lost on the server, so the next open with the flag back on
        // ends in err.
        server.lost += "/captain/packages"
        store.set { it.copy(packagesOn = true) }; c.open()
        until("error") { c.err != null }
    }

    @Test fun buyConfirmFailAndSucceed() {
        val api = signedApi(server)
        val store = Store(State(packagesOn = true, wallet = Parse.wallet(api.get("/captain/wallet").data)))
        val c = controller(api, store)
        c.open(); until("list") { c.data != null }
        assertEquals(listOf(12_000L, 30_000L), c.data!!.packages.map { it.price })
        assertNull(c.data!!.active)

        c.buy(c.data!!.packages[0]); until("sheet") { sheets.current != null }
        tap("cancel")
        // Cancelling closes the sheet without a charge, so the balance stays at 50,000.
        assertNull(sheets.current); assertEquals(50_000, server.balance())

        c.buy(c.data!!.packages[0]); until("sheet") { sheets.current != null }
        tap("ok")
        until("bought") { sheets.current == null && statusCalls == 1 }
        // The first package costs 12,000, so the balance of 50,000 drops to 38,000, and the status
        // callback ran once.
        assertEquals(38_000L, store.get().wallet!!.balance)
        assertEquals("تم — الباقة صارت فعّالة", toasts.text)
        until("active") { c.data?.active != null }
        assertEquals(10, c.data!!.active!!.tripsLeft)

        c.buy(c.data!!.packages[1]); until("sheet") { sheets.current != null }
        tap("ok")
        // With a package already active, the second purchase is refused and the sheet stays open
        // to show the error.
        until("refused") { sheets.current?.error != null }
        assertEquals("عندك باقة فعّالة — خلّصها أول", sheets.current!!.error)
        // After the refusal the sheet is no longer busy, its confirm button is back, the balance
        // is unchanged and the feature flag stays on.
        assertFalse(sheets.current!!.busy)
        assertEquals("إي، اشتري", sheets.current!!.buttons[0].label)
        assertEquals(38_000, server.balance())
        assertTrue(store.get().packagesOn)
    }
}
