/*
 * Gives the three tones for the WhatsApp status text; LoginUi's waTone starts at NONE.
 */
package app.xgo.captain.login

enum class WaTone { NONE, OK, ERR }
