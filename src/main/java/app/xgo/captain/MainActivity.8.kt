package app.xgo.captain

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.xgo.captain.safety.ScannerBody
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.wallet.ShopContests
import app.xgo.captain.wallet.ShopSheetBody
import app.xgo.captain.wallet.TopupBody
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // ═════════════════ الحارس — الباركود والماسح ═════════════════
    private var camWait: CompletableDeferred<Boolean>? = null

    private fun openShop(raw: String) {
        // The scan is recorded before the sheet opens, because its content reads core.shop.sheet.
        core.shop.scanned(raw)
        lifecycleScope.launch {
            core.sheets.open(SheetSpec(
                id = "shop-sheet", title = "شحن من محل",
                content = { ShopSheetBody(core.shop.sheet, core.shop::topUp, core.shop::close) },
                buttons = listOf(SheetBtn("سكّر", BtnStyle.SECONDARY, "close")),
            ))
        }
    }

    fun openTopup() {
        val w = core.wallet
        w.openTopup()
        lifecycleScope.launch {
            core.sheets.open(SheetSpec(
                id = "topup-sheet", title = "اشحن رصيد",
                content = {
                    TopupBody(w.topup,
                        copy = { w.topup.code?.let {
                            (getSystemService(ClipboardManager::class.java))
                                .setPrimaryClip(ClipData.newPlainText("sham", it))
                            // With no code, nothing is copied and copied() is not called.
                            w.copied() } },
                        close = w::closeTopup,
                        pdf = { pdfPicker.launch("application/pdf") })
                },
                buttons = listOf(SheetBtn("تمام", BtnStyle.SECONDARY, "ok")),
            ))
        }
    }

    // الماسح: يطلب الكاميرا أول مرة، فيفتح كرت الماسح؛ باركود المحل يفتح شيت الشحن، غيره يُفحص كود زبون
    private fun openScanner(shopOnly: Boolean = false) {
        lifecycleScope.launch {
            // Without the camera permission, the deferred is kept in camWait and this coroutine
            // waits for the permission result. A refusal still opens the sheet, with granted false
            // passed to ScannerBody.
            val granted = if (checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) true
            else CompletableDeferred<Boolean>().also { camWait = it }
                    .also { camLauncher.launch(Manifest.permission.CAMERA) }.await()
            var got: String? = null
            // got is filled by the scanner callback and read only after open returns. If the sheet
            // is closed with the button, got stays null and nothing follows.
            core.sheets.open(SheetSpec(
                id = "scan-sheet",
                title = if (shopOnly) "امسح باركود المحل" else "امسح كود الزبون",
                content = {
                    ScannerBody(granted, shopOnly) { code ->
                        got = code
                        core.sheets.close("hit")
                    }
                },
                buttons = listOf(SheetBtn("سكّر", BtnStyle.SECONDARY, "close")),
            ))
            got?.let { code ->
                val shopRef = ShopContests.SHOP_RE.find(code)?.value
                if (shopRef != null) openShop(shopRef)
                else core.safety.verifyCustomer(code)
            }
        }
    }

}
