package app.xgo.captain.shift

/** Outcome of sending one queued point (RETRY/DROP/NO_SHIFT). */
enum class SendResult { OK, RETRY, DROP, NO_SHIFT }
