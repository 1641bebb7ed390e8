package app.xgo.captain.login

/** Ein WhatsApp-Link mit Text und Nummer. */
data class Inbound(val text: String, val waNumber: String, val link: String)
