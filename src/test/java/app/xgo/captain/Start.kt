package app.xgo.captain

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): the stand-in server, then XgoApp and MainActivity under Robolectric,
 * their host here, pointed at it. Runs a while, prints the screen's texts and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun run() {
        val ui = launch()
        println("stand-in server: ${server.url}")
        ui.waitFor("the first screen", 20_000) { ui.texts().isNotEmpty() }
        repeat(30) { ui.idle(); Thread.sleep(100) }
        println("---- screen ----\n${ui.texts()}\n----------------")
        val view = activity.get().window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
