package app.xgo.captain.account

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Profile-picture source. Raw bytes come from [fetch] and are decoded to an
 * `ImageBitmap`; a missing response or a decode failure yields null rather
 * than throwing. Decoded images are cached by URL, and [cached] stays
 * non-suspending so a screen can paint an already loaded image at once.
 */
class ProfileImages(private val fetch: (String) -> ByteArray?) {
    // Decoded images keyed by their URL; only successful loads are stored.
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    /** Synchronous peek — `null` until the first [load] for this [url] resolves. */
    fun cached(url: String): ImageBitmap? = cache[url]

    /**
     * The decoded image for [url], or null when the fetch fails, returns
     * nothing, or the bytes can't be decoded. Calls [fetch] only on a cold cache.
     */
    suspend fun load(url: String): ImageBitmap? {
        cache[url]?.let { return it }
        // The fetch is blocking, so it and the decode run on the IO dispatcher.
        val bmp = withContext(Dispatchers.IO) {
            try {
                // Leaves only the block; the outer elvis then returns null from load.
                val bytes = fetch(url) ?: return@withContext null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (_: Throwable) {
                // Any fetch or decode failure: signal the caller with null.
                null
            }
        } ?: return null
        // Failures are never stored, so a later load retries the URL. Two loads racing on a cold
        // URL may each fetch, and the later put replaces the earlier one.
        cache[url] = bmp
        return bmp
    }

    companion object {
        /** No-op source: every fetch resolves null. */
        val None = ProfileImages { null }
    }
}
