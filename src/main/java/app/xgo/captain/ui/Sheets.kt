package app.xgo.captain.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

enum class BtnStyle { PRIMARY, SECONDARY, DANGER }

/** A sheet button; tapping it closes the sheet with [value] unless the spec's onAction keeps it open. */
data class SheetBtn(val label: String, val kind: BtnStyle, val value: String)

/** What [SheetHost] draws: title, effect line (coloured by tone), body, inline error and buttons. */
data class SheetSpec(
    val id: String,
    val title: String,
    val effect: String? = null,
    val tone: String? = null,
    val body: (@Composable () -> Unit)? = null,
    val buttons: List<SheetBtn> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
    /** What [Sheets.open] returns when the sheet is dismissed by the scrim or back. */
    val dismissValue: String? = null,
    /** Called with a tapped button's value; true keeps the sheet open. */
    val onAction: ((String) -> Boolean)? = null,
)

/** The one bottom sheet at a time: [open] shows a spec and suspends until it is closed. */
class Sheets {
    var current by mutableStateOf<SheetSpec?>(null); private set
    private var waiting: CompletableDeferred<String?>? = null

    /** Shows [spec] in place of any open sheet (which closes with null); returns the closing value. */
    suspend fun open(spec: SheetSpec): String? {
        waiting?.complete(null)
        val done = CompletableDeferred<String?>()
        waiting = done; current = spec
        return try { done.await() } finally { if (waiting === done) { waiting = null; current = null } }
    }

    fun close(value: String?) {
        val w = waiting
        current = null; waiting = null
        w?.complete(value)
    }

    fun update(f: (SheetSpec) -> SheetSpec) { current?.let { current = f(it) } }

    /** A yes/no sheet: true when the confirm button was tapped. */
    suspend fun confirm(id: String, title: String, body: String, label: String, style: BtnStyle = BtnStyle.PRIMARY, tone: String? = null): Boolean =
        open(SheetSpec(id, title, tone = tone, body = { SheetBody(body) },
            buttons = listOf(SheetBtn(label, style, "ok"), SheetBtn("لا، رجوع", BtnStyle.SECONDARY, "cancel")))) == "ok"

    companion object { val shared = Sheets() }
}

/** The toast pill's text; each [show] bumps [seq] so [ToastHost] restarts its timer. */
class Toasts {
    var text by mutableStateOf<String?>(null); private set
    var seq by mutableIntStateOf(0); private set

    fun show(t: String) { text = t; seq++ }

    /** Clears the text unless a newer toast came after [at]. */
    fun hide(at: Int) { if (at == seq) text = null }

    companion object { val shared = Toasts() }
}
