package app.xgo.captain.home

/**
 * Die Callbacks für Fahrtangebote, gebündelt zum Weiterreichen.
 * Jeder Parameter hat als Vorgabe einen Callback, der nichts tut.
 */
class OfferActions(
    val onAccept: (Long, Long) -> Unit = { _, _ -> },
    val onDecline: (Long) -> Unit = {},
    val buzz: (Long) -> Unit = {},
)
