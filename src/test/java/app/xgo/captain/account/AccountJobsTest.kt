/*
 * Drives the account area of the app: drawer entries and their pages or sheets, the account
 * screen's theme, sound and vibration switches, profile photo upload, and the documents, contact
 * and about sheets. It also runs two checks without the server, on PhotoUpload.shrink and on
 * DocsBody alone. The steps come from JobSupport helpers such as menu, route, back and screen.
 * NATIVE graphics mode makes drawing and bitmap decoding real, which the pixel checks through
 * screen, red and jpeg depend on.
 */
package app.xgo.captain.account

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.exifinterface.media.ExifInterface
import app.xgo.captain.AppTest
import app.xgo.captain.Ui
import app.xgo.captain.frame.Route
import app.xgo.captain.home.HomeController
import app.xgo.captain.theme.XgoTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import xgo.standin.syDate

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest : AppTest() {
    /**
     * Opens the drawer, picks the personal account entry and waits for a text the account screen
     * shows.
     */
    private fun account() { menu(); ui.click("حسابي الشخصي"); ui.waitText("سيارة عادية") }

    @Test fun j38DrawerChoicesReachTheirPages() {
        signIn()
        // The ride is accepted on the server before launch, so the app opens straight on the RIDE
        // route.
        val rideId = activeRide()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        launch()
        ui.waitFor("the active ride") { route() == Route.RIDE }
        // Each pick reopens the drawer first, because menu waits for the drawer's logout entry
        // before clicking the label.
        fun pick(label: String, done: () -> Boolean) { menu(); ui.click(label); ui.waitFor(label, cond = done) }
        fun sheet() = core.sheets.current?.id
        pick("الطلبات") { route() == Route.OFFERS }
        pick("مشواري الحالي") { route() == Route.RIDE && core.store.get().routeId == rideId }
        // Both drawer entries land on ACCOUNT; only accountToSettings tells them apart, and back()
        // returns to the previous page before the next pick.
        pick("حسابي الشخصي") { route() == Route.ACCOUNT && !core.accountToSettings }
        back()
        pick("الإعدادات") { route() == Route.ACCOUNT && core.accountToSettings }
        back()
        pick("المحفظة") { route() == Route.WALLET && ui.has("رصيدك") }
        pick("شحن رحلات") { route() == Route.PACKAGES }
        pick("رحلاتي") { route() == Route.RIDES }
        // The levels view has no route of its own, so it is recognised by its texts, and back must
        // hide it.
        pick("المستويات والمسابقات") { ui.has("إنجازاتك ومكافآتك") && ui.has("ذهبي") }
        back()
        assertFalse(ui.has("إنجازاتك ومكافآتك"))
        // Each info sheet is checked by the sheet id Core holds and by one of its texts, then
        // closed with its button before the next entry.
        for ((label, id, text) in listOf(Triple("وثائقي", "docs-sheet", "وثائقك معتمدة"), Triple("تواصل معنا", "contact-sheet", "اتصل بالإدارة"),
            Triple("حولنا", "about-sheet", "مشاويرك بأمان"), Triple("كود QR تبعي", "qr-sheet", "فرجي هالكود"))) {
            pick(label) { sheet() == id && ui.has(text) }
            ui.click("تمام")
        }
        pick("امسح كود") { sheet() == "scan-sheet" }
        ui.click("سكّر")
        pick("اطلع من الحساب") { ui.has("بدك تطلع من الحساب؟") }
        // With a shift open, logout offers to close the shift too; the login screen and a closed
        // shift on the server prove both happened.
        ui.click("اطلع وسكّر الوردية")
        ui.waitText("تحقق عبر واتساب")
        assertFalse(server.shiftOpen())
    }

    @Test fun j39AccountScreenKeepsThemeSoundAndVibration() {
        home()
        account()
        assertTrue(ui.has("محمد الحلبي") && ui.has("كيا ريو") && ui.has("1.2.0"))
        ui.click("ليلي")
        assertTrue(screenDark())
        ui.click("الصوت")
        ui.click("الاهتزاز")
        // Sound and vibration are separate switches: mute lives in the store, vibration in
        // core.alerts.
        assertTrue(core.store.get().mute)
        assertFalse(core.alerts.vibrateOn())
        ui.click("رحلاتي")
        ui.waitFor("rides") { route() == Route.RIDES }
        // A new start reads them back.
        restart("أنت خارج الدوام")
        // The theme is stored as "dark" under THEME_KEY, which the restarted app reads before the
        // account screen is opened again.
        assertEquals("dark", core.prefs.getString(HomeController.THEME_KEY, null))
        assertTrue(core.home.dark && core.store.get().mute && !core.home.vibrate)
        account()
        assertTrue(screenDark())
        ui.click("نهاري")
        assertFalse(core.home.dark || screenDark())
    }

    @Test fun j40PickedPhotoIsUploadedAndShown() {
        home()
        account()
        // Clicking the avatar's letter starts an ACTION_GET_CONTENT picker, answered with a
        // content URI registered on the shadow content resolver.
        ui.click("م") // the avatar shows the name's letter until there is a photo
        val sa = shadowOf(activity.get())
        val pick = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://gallery/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg(1200, 800, 6)))
        sa.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitFor("the new photo") { !ui.hasExact("م") }
        assertEquals("image/jpeg", server.lastBody("/captain/photo")!!.getString("content_type"))
        // EXIF orientation 6 is ORIENTATION_ROTATE_90, so the red left half must end up on top of
        // the uploaded 512-pixel image, shown here from the profile image cache.
        val shown = core.profileImages.cached(core.store.get().driver!!.profile.photoUrl!!)!!.asAndroidBitmap()
        assertEquals(512, shown.width)
        assertTrue(red(shown, 256, 40) && !red(shown, 256, 470))
        // A second photo, picked on the same screen, replaces the first there.
        val cs = ui.clickables()
        // The avatar is taken as the clickable just before the one holding the "صورة" caption; its
        // bounds locate the pixel checked after the second pick.
        val avatar = cs[cs.indexOfFirst { it.children.any { c -> c.ownText() == "صورة" } } - 1].boundsInWindow
        ui.click("صورة")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri2 = Uri.parse("content://gallery/2")
        shadowOf(app.contentResolver).registerInputStream(uri2, ByteArrayInputStream(png))
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri2))
        ui.waitFor("the second photo on the account screen") {
            // The second, green PNG counts as shown only when the drawn pixel a quarter down the
            // avatar is mostly green, so the first photo may not stay on screen.
            screen().getPixel(avatar.center.x.toInt(), (avatar.top + avatar.height / 4).toInt()).let { Color.green(it) > 180 && Color.red(it) < 80 }
        }
    }

    @Test fun j41DocsSheetMarksExpired() {
        home()
        account()
        ui.click("وثائقي (الهوية والرخص)")
        ui.waitText("وثائقك معتمدة من الإدارة")
        val t = ui.texts()
        assertTrue(t.contains("رخصة السواقة") && t.contains("التأمين"))
        // The expired date is computed as today minus 20 days through syDate, and the count checks
        // below allow exactly one expired and two valid documents.
        assertTrue(t.contains("منتهية من " + syDate(System.currentTimeMillis()).minusDays(20)))
        assertEquals(1, Regex("منتهية من").findAll(t).count())
        assertEquals(2, Regex("صالحة لحد").findAll(t).count())
    }

    @Test fun j42ContactDialsAndWhatsAppsAndAboutShows() {
        home()
        menu()
        ui.click("تواصل معنا")
        ui.waitText("اتصل بالإدارة")
        val sa = shadowOf(activity.get())
        ui.click("اتصل بالإدارة")
        // Calling opens the dialer with a tel: URI and does not place the call.
        sa.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0113334455", it.dataString) }
        ui.click("واتساب الإدارة")
        sa.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/963944000111", it.dataString) }
        ui.click("تمام")
        menu()
        ui.click("حولنا")
        ui.waitText("مشاويرك بأمان بكل دمشق")
        assertTrue(ui.has("الإصدار") && ui.has("1.2.0"))
    }

    /** The photo rule: a square 512 JPEG, turned upright by EXIF, never scaled up; null for what isn't an image. */
    @Test fun photoShrinkScalesCropsAndTurns() {
        // shrink returns encoded bytes, which are decoded here to check size and where the red
        // half landed.
        fun shrink(b: ByteArray) = PhotoUpload.shrink(b)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        shrink(jpeg(1200, 800, ExifInterface.ORIENTATION_ROTATE_90)).let { assertEquals(512, it.height); assertTrue(red(it, 256, 40) && !red(it, 256, 470)) }
        // A 270-degree turn puts the red left half at the bottom, the reverse of the 90-degree
        // case.
        shrink(jpeg(1200, 800, ExifInterface.ORIENTATION_ROTATE_270)).let { assertTrue(!red(it, 256, 40) && red(it, 256, 470)) }
        shrink(jpeg(1200, 800, null)).let { assertTrue(red(it, 40, 256) && !red(it, 470, 256)) }
        // 4000x3000 is cropped to a square and scaled down to 512x512.
        shrink(jpeg(4000, 3000, null)).let { assertEquals(512, it.width); assertEquals(512, it.height) }
        // 300x200 is cropped to 200x200 but not scaled up to 512.
        shrink(jpeg(300, 200, null)).let { assertEquals(200, it.width); assertEquals(200, it.height) }
        assertNull(PhotoUpload.shrink("no image".toByteArray()))
    }

    /** The documents rule: an expiry in the past (date or date-time) is marked; one that doesn't parse is not. */
    @Test fun docsExpiryMarks() {
        // A bare ComponentActivity hosts DocsBody alone, so these checks need neither Core nor the
        // server.
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { XgoTheme(false) { DocsBody(DocsState.Ok(true, listOf(
            Doc("insurance", listOf("front"), "2001-02-03 10:00:00"), Doc("permit", listOf("back"), "soon"),
            Doc("id_card", listOf("front", "back"), "2999-01-01")))) } }
        val t = Ui(a).also { it.idle() }.texts()
        // The past date-time is marked expired, while "soon", which doesn't parse, and the future
        // date both read as valid.
        assertTrue(t, t.contains("منتهية من 2001-02-03 10:00:00") && t.contains("صالحة لحد soon") && t.contains("صالحة لحد 2999-01-01"))
        assertTrue(t.contains("permit") && t.contains("الظهر") && t.contains("الوجه والظهر"))
        // With the first Ok field false, the empty message shows even though the list still holds
        // a document.
        a.setContent { XgoTheme(false) { DocsBody(DocsState.Ok(false, listOf(Doc("insurance", listOf("front"), null)))) } }
        assertTrue(Ui(a).also { it.idle() }.has("ما في وثائق معتمدة لسا."))
    }

    /** The screen as drawn, at its bottom corner: the page background. */
    private fun screenDark() = screen().let { b -> b.getPixel(2, b.height - 2).let { Color.red(it) + Color.green(it) + Color.blue(it) < 150 } }

    /**
     * The thresholds leave room for JPEG colour loss: red above 180 and blue below 80.
     */
    private fun red(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y).let { Color.red(it) > 180 && Color.blue(it) < 80 }

    /** A JPEG whose left half is red and right half blue, with an EXIF orientation when given. */
    private fun jpeg(w: Int, h: Int, orientation: Int?): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Blue fills the bitmap, then red covers the left half, so the red side shows the rotation
        // the app applied.
        Canvas(b).apply { drawColor(Color.BLUE); drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = Color.RED }) }
        val f = File.createTempFile("photo", ".jpg")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // ExifInterface writes tags into a file, which is why the JPEG passes through a temp file
        // that is deleted after reading.
        orientation?.let { ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
        return f.readBytes().also { f.delete() }
    }
}
