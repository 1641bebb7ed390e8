/*
 * Exercises the wallet end to end against a local server: stats and weekly history, notifications,
 * captain-to-captain transfers including lost answers across a restart, top-ups by receipt upload
 * and by shop code, ride packages, tiers, and the ShopContests logic on its own. signedApi logs a
 * phone in through the code flow and returns an Api that holds the token. until runs the main
 * looper against a wall-clock deadline. Transfers are followed through a per-captain intent kept
 * in preferences, which holds the idempotency key from the send until the result is known.
 */
package app.xgo.captain.wallet

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import app.xgo.captain.AppTest
import app.xgo.captain.MainActivity
import app.xgo.captain.core.Core
import app.xgo.captain.net.Api
import app.xgo.captain.ui.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xgo.standin.DAY
import xgo.standin.Pt
import xgo.standin.Ride
import xgo.standin.StandIn

/** Signs [phone] in at [server] by its code login through the app's own Api; returns an Api holding the token. */
fun signedApi(server: StandIn, phone: String = StandIn.CAPTAIN): Api {
    // With no token, this Api only makes the two login calls, each marked anon.
    val anon = Api({ null }, {}, server.url)
    val ch = anon.post("/captain/otp/request", JSONObject().put("phone", phone).put("delivery", "outbound"), anon = true).data.getString("challenge_id")
    // Uses the code the server last issued for this phone instead of one received by message.
    val token = anon.post("/captain/otp/verify", JSONObject().put("phone", phone).put("challenge_id", ch)
        .put("code", server.lastCode(phone)), anon = true).data.getString("token")
    // The token is captured once, and this Api sends it on every call.
    return Api({ token }, {}, server.url)
}

/** Runs the main looper until [cond] holds while the code under test works on its own threads. */
fun until(what: String, cond: () -> Boolean) {
    // Throws after 10 s of wall time; sleeping before each idle gives answers from other threads
    // time to be posted.
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
}

class WalletJobsTest : AppTest() {
    private fun wallet() {
        // The balance text on the home screen is the wallet button.
        home(); ui.click("50,000 ل.س")
        // Also waits for the loading text to go, so the history has arrived.
        ui.waitFor("the wallet") { ui.has("💸 حوّل لكابتن تاني") && ui.has("الحركات") && !ui.has("عم نجيب الحركات…") }
    }
    /**
     * Two number/number pairs joined by a dash, counted to tell how many week headers show.
     */
    private val weekRe = Regex("\\d+/\\d+ – \\d+/\\d+")

    @Test fun walletScreen() {
        // Moves the server a week on, so the seeded deposit now falls in an earlier week.
        server.advance(7 * DAY)   // the seeded deposit falls in last week
        // One finished ride for captain 1, closed now, with a commission of 1,500, so it counts in
        // this week's figures.
        server.rides[1] = Ride(1, 1, Pt(33.51, 36.27), null, 15_000, 1_000, null, null, null, null, server.now(), 0)
            .apply { status = "DONE"; captainId = 1; closedAt = server.now(); commission = 1_500 }
        wallet()
        ui.waitFor("stats and this week") { ui.has("المجموع") && ui.has("ما في حركات بهالأسبوع.") }
        // The same figures appear in two blocks, since the only ride falls in this week; the marks
        // around numbers are Unicode isolates that keep the digits left-to-right.
        assertEquals(2, Regex("مشاوير: ⁦1⁩\nكاش: ⁦14,000⁩\nأرباح: ⁦13,500⁩").findAll(ui.texts()).count())
        assertTrue(ui.has("⁦50,000 ل.س⁩"))
        ui.click("حركات أقدم")
        ui.waitText("الرصيد ⁦50,000⁩")
        // Loading older history adds a second week header.
        assertEquals(2, weekRe.findAll(ui.texts()).count())
        ui.click("📊 الرسم")
        ui.waitText("📋 خبّي الرسم")
    }

    @Test fun notificationsReadOneThenAll() {
        server.adminNote("تنبيه من الإدارة", "جدد وثائقك", StandIn.CAPTAIN)
        wallet()
        // With the added note the unread count is 2.
        assertEquals(2, core.store.get().wallet!!.unread)
        ui.click("تنبيه من الإدارة")
        ui.waitFor("one read") { core.store.get().wallet!!.unread == 1 }
        // Reading one note sends a single id.
        assertEquals(1, server.lastBody("/captain/notifications/read")!!.getJSONArray("ids").length())
        ui.click("علّم الكل مقروء")
        ui.waitFor("all read") { !ui.has("علّم الكل مقروء") }
        assertEquals(0, core.store.get().wallet!!.unread)
        // Mark-all sends no ids field at all.
        assertFalse(server.lastBody("/captain/notifications/read")!!.has("ids"))
    }

    private fun preview(phone: String, amount: String, expect: String) {
        // The phone goes in field 0 and the amount in field 1, then the preview text is awaited.
        ui.type(phone, 0); ui.type(amount, 1); ui.click("متابعة"); ui.waitText(expect)
    }
    /**
     * The pending transfer record for captain 1; null once a transfer is settled.
     */
    private val intent get() = app.getSharedPreferences("xgo", Context.MODE_PRIVATE).getString("captain_transfer_intent:1", null)

    @Test fun transferPreviewCancelSend() {
        wallet()
        // The preview shows the other captain's name and a masked number.
        preview(StandIn.CAPTAIN2, "5000", "سامر الخطيب · ⁦0998•••432⁩")
        ui.click("إلغاء")
        ui.waitFor("form back") { !ui.has("سامر الخطيب") && ui.has("متابعة") }
        // A second preview of the same transfer shows the amount line.
        preview(StandIn.CAPTAIN2, "5000", "رح تحوّل ⁦5,000 ل.س⁩")
        ui.click("حوّل")
        ui.waitText("⁦45,000 ل.س⁩")
        assertEquals(25_000, server.balance(StandIn.CAPTAIN2))
        // The idempotency key is 32 lowercase hex characters.
        assertTrue(server.lastBody("/captain/wallet/transfers")!!.getString("idemKey").matches(Regex("[0-9a-f]{32}")))
        assertNull(intent)
    }

    @Test fun transferWhoseAnswerIsLostIsReconciledAfterRestart() {
        wallet()
        preview(StandIn.CAPTAIN2, "5000", "سامر الخطيب")
        // The server carries out the transfer, but its answer never reaches the app.
        server.lost += "/captain/wallet/transfers"
        ui.click("حوّل")
        ui.waitText("ما وصل الرد")
        assertEquals(45_000, server.balance())
        // The kept intent holds the same key that was sent.
        assertEquals(server.lastBody("/captain/wallet/transfers")!!.getString("idemKey"), JSONObject(intent!!).getString("key"))
        server.lost.clear()
        // After the restart, the wallet finds the transfer under that key, reports it done and
        // clears the intent.
        restart("أنت خارج الدوام"); ui.click("45,000 ل.س")
        ui.waitText("التحويل كان تم فعلاً")
        assertNull(intent)
        assertEquals(25_000, server.balance(StandIn.CAPTAIN2))
    }

    @Test fun transferThatNeverArrivedIsOfferedAgainUnderItsKey() {
        wallet()
        preview(StandIn.CAPTAIN2, "5000", "سامر الخطيب")
        // With the server down the request never arrives, so no money moves.
        server.stop()
        ui.click("حوّل")
        ui.waitText("ما وصل الرد")
        val key = JSONObject(intent!!).getString("key")
        // The app is pointed at the server's current url before the restart.
        server.start(); System.setProperty("xgo.server", server.url)
        restart("أنت خارج الدوام"); ui.click("50,000 ل.س")
        ui.waitText("في تحويل 5,000 ل.س لـسامر الخطيب ما اكتمل — أعد المحاولة")
        preview(StandIn.CAPTAIN2, "5000", "سامر الخطيب")
        ui.click("حوّل")
        ui.waitText("⁦45,000 ل.س⁩")
        // The resend reuses the stored key, and the money moves once.
        assertEquals(key, server.lastBody("/captain/wallet/transfers")!!.getString("idemKey"))
        assertEquals(25_000, server.balance(StandIn.CAPTAIN2))
    }

    @Test fun transferErrorTexts() {
        wallet()
        // Each preview checks one error: a malformed phone, a zero amount, the captain's own
        // number, then a banned recipient.
        preview("0812", "5000", "رقم الموبايل مو صحيح")
        preview(StandIn.CAPTAIN2, "0", "المبلغ لازم يكون رقم صحيح أكبر من صفر")
        preview(StandIn.CAPTAIN, "5000", "ما فيك تحوّل لحالك")
        server.ban(StandIn.CAPTAIN2)
        preview(StandIn.CAPTAIN2, "5000", "الكابتن التاني مو متاح للتحويل")
        server.unban(StandIn.CAPTAIN2)
        // Package 2 is bought after this preview succeeds, so by the time of the send the balance
        // no longer covers 30,000.
        preview(StandIn.CAPTAIN2, "30000", "سامر الخطيب")
        post("/captain/packages/2/buy", JSONObject(), app.getSharedPreferences("xgo", Context.MODE_PRIVATE).getString(Core.TOKEN_KEY, null))
        ui.click("حوّل")
        ui.waitText("رصيدك ما بيكفي لهالتحويل")
        server.features["transfer"] = false
        preview(StandIn.CAPTAIN2, "5000", "التحويل موقوف هلق")
        // 20,000 shows that none of these attempts moved money.
        assertEquals(20_000, server.balance(StandIn.CAPTAIN2))
    }

    /** A document provider describing the files a user picks (name, size, type); their bytes are registered with the resolver. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * Name and size come from the registered bytes; an unknown name throws.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, files[uri.lastPathSegment]!!.second.size)) }
        /**
         * The MIME type comes from the same map and is null for an unknown name.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Shared by every instance and filled by pick before the picker returns.
         */
        companion object { val files = HashMap<String, Pair<String, ByteArray>>() }
    }

    /** Taps the upload button and picks [name] in the system's file picker. */
    private fun pick(name: String, type: String, bytes: ByteArray) {
        Picked.files[name] = type to bytes
        val uri = Uri.parse("content://picked/$name")
        // These bytes are served when the app opens the uri.
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        ui.click("📄 ارفع وصل PDF")
        // The upload has to start a GET_CONTENT picker, and that request is answered with the uri.
        val sent = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, sent.intent.action)
        shadowOf(activity.get()).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun topupSheet() {
        // Registers the provider under the authority that the picked uris use.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        wallet()
        ui.click("اشحن رصيد")
        ui.waitText("انسخ رمز شام كاش")
        ui.click("انسخ رمز شام كاش")
        ui.waitText("✅ انتسخ الرمز")
        assertEquals(server.shamCode, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        ui.click("ShamQR")
        // The code is sent to the captain's messages and checked in the server outbox.
        ui.waitFor("ShamQR on WhatsApp") { server.outbox(StandIn.CAPTAIN).last().contains(server.shamCode) }
        // A jpeg is refused by type; 2 shl 20 bytes is 2 MB, over the 1 MB limit.
        pick("photo.jpg", "image/jpeg", ByteArray(10))
        ui.waitText("الملف لازم يكون PDF")
        pick("big.pdf", "application/pdf", ByteArray(2 shl 20))
        ui.waitText("الوصل كبير (2.0MB) — الحد 1MB")
        pick("receipt.pdf", "application/pdf", "%PDF-1.4 ".toByteArray() + ByteArray(40_000))
        ui.waitText("انبعت الوصل للإدارة")
        // The nine header bytes plus 40,000 make 40,009.
        assertEquals(40_009, server.lastBody("/captain/wallet/receipt")!!.getInt("bytes"))
        // Progress ends at 1 and the sheet closes.
        assertEquals(1f, core.wallet.topup.progress)
        assertFalse(ui.has("انسخ رمز شام كاش"))
    }

    @Test fun shopTopup() {
        wallet()
        ui.click("📷")
        val ask = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // The camera is denied, yet the scanner hint still shows.
        activity.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ui.waitText("وجّه الكاميرا على باركود محل الشحن")
        ui.click("سكّر")
        // The camera read the shop's code (J45): it goes on where the scanner hands it.
        MainActivity::class.java.getDeclaredMethod("openShop", String::class.java).apply { isAccessible = true }.invoke(activity.get(), server.shopCode)
        ui.waitText("محل أبو سمير للموبايلات")
        ui.type("10000", 2)
        ui.click("\ud83d\udcb3")   // the sheet's send button
        // A shop top-up adds 5%: 50,000 + 10,000 + 500 = 60,500.
        ui.waitFor("balance and recent shop top-up") { ui.has("⁦60,500 ل.س⁩") && ui.has("⁦10,000 ل.س⁩") }
        assertEquals(60_500, server.balance())
    }

    @Test fun packagesBuy() {
        wallet()
        ui.click("باقات المشاوير")
        ui.waitText("ما عندك باقة هلق")
        ui.click("اشتري")
        ui.waitText("تشتري «باقة ١٠ مشاوير»؟")
        ui.click("إي، اشتري")
        // The package costs 12,000, taking 50,000 down to 38,000.
        ui.waitFor("active package") { ui.has("باقتك: باقة ١٠ مشاوير") && ui.has("⁦38,000 ل.س⁩") }
        assertEquals(38_000, server.balance())
    }

    @Test fun packagesOffWhenServerDisablesThem() {
        server.config.put("packages_enabled", false)
        wallet()
        ui.click("باقات المشاوير")
        ui.waitText("الباقات موقفة هلق")
        assertFalse(ui.has("ما عندك باقة هلق"))
    }

    @Test fun tiersPage() {
        server.features["contests"] = false
        // With contests off and the tiers answer lost, the page opens on its empty-contests text;
        // the refresh then runs with both restored.
        server.lost += "/captain/tiers"
        wallet()
        ui.click("☰"); ui.click("المستويات والمسابقات")
        ui.waitText("لا توجد مسابقات حالياً")
        server.lost.clear(); server.features["contests"] = true
        ui.click("تحديث")
        ui.waitFor("tiers and contests") { ui.has("مرتبتك") && ui.has("لتصير فضي") && ui.has("🏆 المسابقات الحالية") && ui.has("تحدي الشهر") }
        activity.get().onBackPressedDispatcher.onBackPressed()
        ui.waitFor("closed") { !ui.has("إنجازاتك ومكافآتك") }
    }

    @Test fun shopAmountsAndRetryKey() {
        val api = signedApi(server)
        var statusCalls = 0
        // Unconfined runs coroutines on the calling thread until they first suspend; the last
        // lambda counts status refreshes.
        val shop = ShopContests(api, CoroutineScope(Dispatchers.Unconfined), Toasts()) { statusCalls++ }
        shop.scanned(server.shopCode)
        until("shop") { !shop.sheet.loading }
        assertEquals(500_000, shop.sheet.max)
        // Spaces and letters are dropped, and Arabic-Indic digits are kept as typed.
        shop.onAmount("١٢ 0a٠")
        assertEquals("١٢0٠", shop.sheet.amount)
        // Input is cut to nine digits.
        shop.onAmount("1234567890123"); assertEquals("123456789", shop.sheet.amount)
        // 123,456,789 is over the 500,000 maximum read from the server.
        shop.send(); assertEquals("أعلى مبلغ للشحنة الواحدة 500,000 ل.س", shop.sheet.msg)
        shop.onAmount(""); shop.send(); assertEquals("اكتب مبلغ صحيح", shop.sheet.msg)

        server.lost += "/captain/wallet/shop/topup"   // the answer is lost: a retry on this sheet must not credit twice
        // The mixed digits read as 1,200.
        shop.onAmount("١٢٠0"); shop.send()
        until("lost answer") { !shop.sheet.busy }
        assertFalse(shop.sheet.sent)
        // The retry on the same sheet is credited once: 50,000 + 1,200 + 60 bonus = 51,260.
        server.lost.clear(); shop.send()
        until("sent") { shop.sheet.sent }
        assertEquals(1200L to 60L, shop.sheet.doneAmount to shop.sheet.bonus)
        assertEquals(51_260, server.balance())
        until("status and recent top-ups") { statusCalls == 1 && shop.topups.size == 1 }
        shop.scanned(server.shopCode); until("rescan") { !shop.sheet.loading }
        shop.onAmount("1000"); shop.send(); until("second") { shop.sheet.sent }   // a new scan is a new top-up
        // 1,000 plus a 50 bonus takes 51,260 to 52,310.
        assertEquals(52_310, server.balance())
        until("recent top-ups") { shop.topups.size == 2 }
    }
}
