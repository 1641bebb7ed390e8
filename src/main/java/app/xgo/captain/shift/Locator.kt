package app.xgo.captain.shift

/**
 * Device location source. [start] begins location updates (requires the
 * ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission); [stop] releases them.
 *
 * When permission is missing, [onDenied] fires instead of any position being reported.
 */
interface Locator {
    fun hasPermission(): Boolean
    /**
     * onFix may fire repeatedly until stop. Without overrides, current and lastKnown always report
     * no fix.
     */
    fun start(onFix: (Fix) -> Unit, onDenied: () -> Unit)
    fun stop()

    /** One-shot current position; null on no fix / no permission / timeout. */
    suspend fun current(timeoutMs: Long): Fix? = null

    /**
     * Synchronous last-known fix read from the cached provider locations, with no
     * callback or timeout. Null = no fix / no permission.
     */
    fun lastKnown(): Fix? = null
}
