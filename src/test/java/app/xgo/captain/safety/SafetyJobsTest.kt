package app.xgo.captain.safety

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Rect
import android.os.Vibrator
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import app.xgo.captain.AppTest
import app.xgo.captain.account.answerPermission
import app.xgo.captain.account.clickables
import app.xgo.captain.account.menu
import app.xgo.captain.account.openShift
import app.xgo.captain.account.ownText
import app.xgo.captain.account.screen
import app.xgo.captain.account.tap
import app.xgo.captain.core.ShiftState
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings

/** Keeps the scanner's analyzer, the part that the camera would feed with frames. */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Implementation fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { last = analyzer }
    companion object { var last: ImageAnalysis.Analyzer? = null }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImageAnalysis::class], instrumentedPackages = ["androidx.camera.core"])
class SafetyJobsTest : AppTest() {
    private fun primed() = ui.waitFor("the first inbox poll", 20_000, 500) { core.prefs.contains("captain2:inbox-seen:1") }

    @Test fun j43InboxAlertsVisibleOrHiddenAndOpensAllRead() {
        home()
        primed()
        server.adminNote("من الإدارة", "اجتماع الكباتن بكرا\nالساعة ٥")
        ui.waitFor("the toast", 30_000, 1000) { ui.has("🔔 اجتماع الكباتن بكرا") }
        assertEquals(120L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // Hidden, the inbox is polled while on shift, and a new note is a notification.
        ShadowSettings.setCanDrawOverlays(true)
        openShift()
        ui.waitFor("the shift", 20_000, 500) { core.store.get().shift is ShiftState.On }
        activity.pause().stop()
        server.adminNote("من الإدارة", "وصلتك دفعة https://xgo.example/pay.")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        ui.waitFor("the notification", 30_000, 1000) {
            nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "🔔 وصلتك دفعة https://xgo.example/pay." }
        }
        activity.start().resume()
        ui.click("50,000 ل.س") // the wallet, whose top bar has the inbox bell
        ui.waitText("☰")
        val bar = ui.clickables().let { cs -> cs.subList(cs.indexOfFirst { it.children.any { c -> c.ownText() == "☰" } }, cs.size) }
        ui.tap(bar[3]) // ☰, title, wallet notifications, inbox
        ui.waitText("وصلتك دفعة")
        ui.waitFor("all read") { core.safety.unread == 0 && server.lastBody("/captain/notifications/read") != null }
        @Suppress("UNCHECKED_CAST")
        val items = Safety::class.java.getDeclaredField("items").apply { isAccessible = true }.get(core.safety) as List<Note>
        assertTrue(items.size == 3 && items.all { it.readAt!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) })
        ui.click("🔗 افتح الرابط")
        assertEquals("https://xgo.example/pay", shadowOf(activity.get()).nextStartedActivity.dataString)
    }

    @Test fun j44MyQrIsDrawnAndReadsBackAsTheUrl() {
        home()
        menu()
        ui.click("كود QR تبعي")
        ui.waitText("فرجي هالكود للزبون")
        ui.pass(1000)   // the sheet's slide-in ends
        val bmp = screen()
        val qr = core.safety.qr!!.getOrThrow()
        /** Reads the code in the screen's rows [top] until [top] + [h]. */
        fun read(top: Int, h: Int, hints: Map<DecodeHintType, Any>) = IntArray(bmp.width * h).let { px ->
            bmp.getPixels(px, 0, bmp.width, 0, top, bmp.width, h)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, h, px))), hints).text
        }
        // ZXing's finder misses some of these drawings (about one in 200 urls), so a miss reads the
        // band between the title and the name, which holds the code alone, as a pure barcode.
        val top = ui.nodes().first { it.ownText() == "كود QR تبعي" }.boundsInWindow.bottom.toInt()
        val bottom = ui.nodes().first { it.ownText() == qr.name }.boundsInWindow.top.toInt()
        val read = runCatching { read(0, bmp.height, mapOf(DecodeHintType.TRY_HARDER to true)) }
            .getOrElse { read(top, bottom - top, mapOf(DecodeHintType.PURE_BARCODE to true)) }
        assertEquals(qr.url, read)
        assertTrue(read.startsWith(server.url + "/c/1-"))
    }

    @Test fun j45ScannedCodesOpenTheirSheets() {
        home()
        answerPermission() // notifications, asked after login, refused
        /** Points the camera at [code]: frame after frame, the phone turning, while the scanner shows, until [seen]. */
        fun scan(code: String, seen: () -> Boolean) {
            ShadowImageAnalysis.last = null
            menu()
            ui.click("امسح كود")
            if (app.checkSelfPermission(Manifest.permission.CAMERA) != 0) answerPermission(Manifest.permission.CAMERA) // asked the first time
            ui.waitFor("the camera") { ShadowImageAnalysis.last != null }
            var turn = 0
            ui.waitFor("the scan of $code") {
                seen().also { if (!it && core.sheets.current?.id == "scan-sheet") ShadowImageAnalysis.last!!.analyze(frame(code, turn++ % 4)) }
            }
        }
        scan("https://example.com/other") { ui.has("هاد مو كود يلا خدني XGO") }
        ui.click("سكّر")
        scan("https://xgo.example/u/" + server.customerCode(1)) { ui.has("ليلى حداد") }
        assertTrue(ui.has("14 مشوار خالص"))
        ui.type("5000")
        ui.click("💳 اشحن رصيد للزبون")
        ui.waitText("أكّد: قبضت 5,000 ل.س كاش")
        assertEquals(8_000L, server.customerBalance(1))
        ui.click("أكّد")
        ui.waitText("رصيد الزبون 13,000، ورصيدك هلق 45,000")
        assertEquals(13_000L, server.customerBalance(1))
        assertEquals(45_000L, server.balance())
        ui.click("تمام")
        scan(server.shopCode) { core.sheets.current?.id == "shop-sheet" && ui.has("محل أبو سمير") }
    }

    /**
     * A camera frame (its luminance plane) showing [text] as a QR code, turned by [turn] quarters.
     * ZXing misses a few codes drawn one way (about 1 in 200) that it reads when they are turned.
     */
    private fun frame(text: String, turn: Int): ImageProxy {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320)
        val y = ByteArray(320 * 320) { i ->
            val (x, r) = (i % 320 to i / 320).let { (x, r) -> listOf(x to r, r to 319 - x, 319 - x to 319 - r, 319 - r to x)[turn] }
            if (m.get(x, r)) 0 else -1
        }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 320
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, 320, 320)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = 35 // YUV_420_888
            override fun getHeight() = 320
            override fun getWidth() = 320
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage() = null
        }
    }
}
