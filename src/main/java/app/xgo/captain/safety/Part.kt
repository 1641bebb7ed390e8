package app.xgo.captain.safety

/** A chunk of a body: a link ([Link]) or plain text ([Plain]). */
sealed interface Part {
    data class Link(val url: String, val map: Boolean) : Part
    data class Plain(val text: String) : Part
}
