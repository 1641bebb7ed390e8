package app.xgo.captain

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Drives the composed screen of an activity through Compose semantics, as a user would. */
class Ui(private val activity: android.app.Activity) {
    private fun roots(v: View = activity.window.decorView): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) =
        (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).joinToString("") { it.text } +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /** Every text on the screen, one per line. */
    fun texts(): String = nodes().map(::textOf).filter { it.isNotBlank() }.joinToString("\n")

    fun has(text: String) = nodes().any { textOf(it).contains(text) }

    /** Taps the nearest clickable node whose text is [text] (else holds it), the n-th match. */
    fun click(text: String, n: Int = 0) {
        val all = nodes()
        var node = (all.filter { textOf(it) == text }.ifEmpty { all.filter { textOf(it).contains(text) } }).getOrNull(n)
            ?: throw AssertionError("no \"$text\" on screen:\n${texts()}")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: throw AssertionError("\"$text\" is not clickable")
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the n-th text field on the screen. */
    fun type(value: String, n: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(n) ?: throw AssertionError("no field $n:\n${texts()}")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Runs what is due on the main looper, then lays the screens out as a drawn frame would (the host draws no frames). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }


    /** Lets [ms] of the app's clock pass on the main looper, a second at a time. */
    fun pass(ms: Long) = repeat((ms / 1000).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }

    /** Runs the main looper (and its clock, by [stepMs]) until [cond] holds, while I/O threads work. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, stepMs: Long = 50, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen:\n${texts()}")
            Thread.sleep(stepMs / 2)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        }
    }

    fun waitText(text: String, timeoutMs: Long = 10_000) = waitFor("\"$text\"", timeoutMs) { has(text) }
}
