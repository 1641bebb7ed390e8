package app.xgo.captain.core

/** إشعار عابر. */
data class Notice(val text: String, val tone: String, val at: Long)
