/*
 * Shows a square camera viewfinder that reads QR codes on the device with ZXing and passes
 * accepted codes to the caller. ScannerBody draws the framing overlay and decides which decoded
 * strings to accept. The private Camera binds a CameraX preview and an analysis stream that
 * decodes frames on a background thread. Each decoded text is posted to the main thread and run
 * through ScannerBody's filter, whose Boolean result tells Camera whether to stop. After one code
 * is accepted, the camera is unbound and later frames are ignored.
 */
package app.xgo.captain.safety

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo
import app.xgo.captain.wallet.ShopContests
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/** قارئ QR — يلتقط الكاميرا ويفكّ الكود بـ ZXing محلياً. */
@Composable
fun ScannerBody(showCamera: Boolean, storeMode: Boolean = false, onCode: (String) -> Unit) {
  val c = Xgo.colors
  // The message starts empty when the camera may be shown. Otherwise it starts with a permission
  // hint, and no camera is composed at all.
  val err = remember { mutableStateOf(if (showCamera) "" else "ما قدرنا نفتح الكاميرا — اسمح للتطبيق بالكاميرا، أو امسح الكود بكاميرا الجوال العادية.") }

  Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    Text(
      if (storeMode) "وجّه الكاميرا على باركود محل الشحن الملزوق بالمحل"
      else "وجّه الكاميرا على كود الزبون (من تطبيقه ← الملف الشخصي ← كود QR) أو باركود محل شحن",
      color = c.ink2, fontSize = 14.sp,
    )
    // The box is square but capped at 55% of the screen height. On a 800dp-tall screen it is at
    // most 440dp wide and tall.
    Box(
      Modifier.fillMaxWidth().heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.55f).dp)
        .aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(Color.Black)
        .drawWithContent {
          drawContent()
          // The band thickness is 18% of the width. For a 1000px box, f is 180, so four
          // translucent bands leave a clear 640×640 window outlined in the brand colour. Because
          // the box is square, the width-based f also fits the height.
          val f = size.width * 0.18f
          drawRect(Color.Black.copy(alpha = 0.35f), Offset.Zero, Size(size.width, f))
          drawRect(Color.Black.copy(alpha = 0.35f), Offset(0f, size.height - f), Size(size.width, f))
          drawRect(Color.Black.copy(alpha = 0.35f), Offset(0f, f), Size(f, size.height - f * 2))
          drawRect(Color.Black.copy(alpha = 0.35f), Offset(size.width - f, f), Size(f, size.height - f * 2))
          drawRoundRect(c.brand, Offset(f, f), Size(size.width - f * 2, size.height - f * 2), CornerRadius(18.dp.toPx()), Stroke(3.dp.toPx()))
        },
    ) {
      if (showCamera) {
        Camera(onCode = {
          when {
            // Shop codes are accepted in both modes, and the whole decoded string is passed on.
            ShopContests.SHOP_RE.containsMatchIn(it) -> { onCode(it); true }
            // Customer codes are skipped in store mode. Only the first regex match is forwarded,
            // not the full decoded text.
            !storeMode && Safety.CODE_RE.containsMatchIn(it) -> { onCode(Safety.CODE_RE.find(it)!!.value); true }
            else -> { err.value = "هاد مو كود يلا خدني XGO"; false }
          }
        })
      }
    }
    // The minimum height keeps the space reserved while the message is empty, so the layout does
    // not shift when an error appears.
    Text(err.value, color = c.ink2, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().heightIn(min = 23.8.dp))
  }
}

@Composable
private fun Camera(onCode: (String) -> Boolean) {
  val ctx = LocalContext.current; val owner = LocalLifecycleOwner.current
  // A single background thread runs the analyzer, so frames are decoded one at a time.
  val exec = remember { Executors.newSingleThreadExecutor() }
  // This becomes true once a code has been accepted. After that, the analyzer skips its work and
  // the main-thread handler rejects any queued results.
  val reported = remember { mutableStateOf(false) }
  val future = remember { ProcessCameraProvider.getInstance(ctx) }
  AndroidView(
    modifier = Modifier.fillMaxSize(),
    factory = { viewCtx ->
      val view = PreviewView(viewCtx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
      future.addListener({
        val cameraProvider = future.get()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        val reader = QRCodeReader()
        // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running, instead of
        // queuing them.
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(exec) { img: ImageProxy ->
          try {
            if (reported.value) return@setAnalyzer
            // Plane 0 of a YUV frame holds luminance, which is the only input the ZXing source
            // needs.
            val buf = img.planes[0].buffer
            val data = ByteArray(buf.remaining()).also { buf.get(it) }
            // The row stride is used as the data width, so any padding bytes at the end of each
            // row are skipped. The crop then covers the visible width and height.
            val src = PlanarYUVLuminanceSource(data, img.planes[0].rowStride, img.height, 0, 0, img.width, img.height, false)
            // Frames without a readable QR code throw inside decode. runCatching turns them into
            // null, so they are silently skipped.
            runCatching { reader.decode(BinaryBitmap(HybridBinarizer(src))).text }.getOrNull()?.let { code ->
              ContextCompat.getMainExecutor(viewCtx).execute {
                // Several frames may have posted results before the flag was set, so it is checked
                // again here on the main thread.
                if (!reported.value && onCode(code)) {
                  reported.value = true
                  runCatching { cameraProvider.unbindAll() }
                }
              }
            }
          } finally { img.close() }
        }
        runCatching {
          // Any use cases still bound are cleared first, so bindToLifecycle does not fail on a
          // conflicting binding.
          cameraProvider.unbindAll()
          cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }
      }, ContextCompat.getMainExecutor(viewCtx))
      view
    },
  )
  // Leaving composition unbinds the camera and stops the analyzer thread.
  DisposableEffect(Unit) { onDispose { runCatching { future.get().unbindAll() }; exec.shutdown() } }
}
