/*
 * Immutable state for a top-up screen; the defaults describe a screen that is still loading, with
 * no name, code, error, progress or bonus yet.
 */
package app.xgo.captain.wallet

data class TopupUi(
    val loading: Boolean = true,
    val name: String? = null,
    val code: String? = null,
    val notReady: Boolean = false,
    val loadError: String? = null,
    val copied: Boolean = false,
    val waBusy: Boolean = false,
    val pdfBusy: Boolean = false,
    val progress: Float? = null,
    val error: String? = null,
    val bonusPct: Int = 0,
)
