package app.xgo.captain.bubble

/**
 * Действия, вызываемые из оверлея.
 */
interface BubbleActions {
    fun accept(id: Long)
    fun decline(id: Long)
    fun step()
    /**
     * Takes a nullable id, unlike accept and decline.
     */
    fun openRide(id: Long?)
}
