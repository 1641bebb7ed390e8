/*
 * Turns picked image bytes into a small square JPEG, uploads it as the captain photo, and stores
 * the returned URL in the driver profile. upload runs the caller's reader and shrink off the main
 * thread, then posts the bytes. busy is observable Compose state that is set for the whole run and
 * cleared in finally, so a second call while one is in flight is ignored.
 */
package app.xgo.captain.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import app.xgo.captain.core.Store
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.Toasts
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keeps the upload image small: center-square + JPEG 512/q85, strip EXIF,
// honor rotation via EXIF.
class PhotoUpload(
    private val api: Api,
    private val store: Store,
    private val scope: CoroutineScope,
    private val toasts: Toasts,
) {
    var busy by mutableStateOf(false)
        private set

    fun upload(read: () -> ByteArray) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                // Both the caller's read and the decoding run on Default. A null from shrink shows
                // a toast and ends the coroutine, and finally still clears busy.
                val jpg: ByteArray = withContext(Dispatchers.Default) { shrink(read()) } ?: run {
                    toasts.show("ما قدرنا نقرا الصورة، جرّب صورة تانية")
                    return@launch
                }
                val r: Api.Result =
                    withContext(Dispatchers.IO) { api.upload("/captain/photo", jpg, "image/jpeg") }
                // A blank or missing photo_url becomes null, which clears photoUrl. Otherwise a t=
                // timestamp is appended after ? or &, so each upload yields a distinct URL.
                val u = r.data.optString("photo_url").ifBlank { null }
                // If driver is null, the store keeps it null.
                store.set {
                    it.copy(driver = it.driver?.copy(
                        profile = it.driver.profile.copy(
                            photoUrl = u?.let { x ->
                                "$x${if ('?' in x) "&" else "?"}t=${System.currentTimeMillis()}"
                            }
                        )
                    ))
                }
                toasts.show("تم ✓ انحفظت صورتك")
            } catch (e: Exception) {
                // An ApiError shows its own message text, and any other exception shows the
                // generic failure toast.
                toasts.show((e as? ApiError)?.text ?: "ما قدرنا نرفع الصورة، جرّب كمان مرة")
            } finally {
                busy = false
            }
        }
    }

    companion object {
        // Decode -> honor EXIF rotation -> center-square -> JPEG 512/q85.
        fun shrink(b: ByteArray): ByteArray? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
            if (bounds.outWidth <= 0) return null
            var sample = 1
            // Doubles the sample size while the short side would still be at least 512. For
            // example, with 4000x3000 the checks 3000/2 and 3000/4 pass but 3000/8=375 fails, so
            // sample=4 decodes about 1000x750.
            while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) sample *= 2
            val small = BitmapFactory.decodeByteArray(b, 0, b.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val upright = rotateByExif(b, small)
            val s = min(upright.width, upright.height)
            var sq = Bitmap.createBitmap(
                upright, (upright.width - s) / 2, (upright.height - s) / 2, s, s
            )
            // Only downscales: a 750 square becomes 512, and a 300 square stays 300.
            if (s > 512) sq = Bitmap.createScaledBitmap(sq, 512, 512, true)
            val out = ByteArrayOutputStream()
            sq.compress(Bitmap.CompressFormat.JPEG, 85, out)
            return out.toByteArray()
        }

        private fun rotateByExif(b: ByteArray, bm: Bitmap): Bitmap {
            val deg = try {
                when (ExifInterface(ByteArrayInputStream(b))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (_: Throwable) {
                0f
            }
            // Mirrored or unknown orientations and unreadable EXIF all map to 0, so the bitmap is
            // returned unchanged.
            if (deg == 0f) return bm
            return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, Matrix().apply { postRotate(deg) }, true)
        }
    }
}
