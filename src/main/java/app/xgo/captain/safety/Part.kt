package app.xgo.captain.safety

/** A chunk of a body: a link ([L]) or plain text ([T]). */
sealed interface Part {
    data class L(val url: String, val map: Boolean) : Part
    data class T(val s: String) : Part
}
