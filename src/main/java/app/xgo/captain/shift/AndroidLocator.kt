/*
 * Adapts Android's LocationManager to Locator and turns each Location into a Fix, leaving
 * accuracy, speed and heading null when the provider omits them. start replays recent cached fixes
 * through one listener and then keeps it registered for live updates until stop removes it.
 * current instead answers once, either from the cache or from a temporary listener bounded by a
 * timeout. lastKnown only reads caches.
 */
package app.xgo.captain.shift

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Device location source backed by [LocationManager].
 * Permission-gated; returns null when permission is denied or no fix arrives (never fakes a fix).
 * Uses a cached fix younger than 10s when available, otherwise waits for a new GPS fix.
 */
class AndroidLocator(private val ctx: Context) : Locator {
    private val locationManager = ctx.getSystemService(LocationManager::class.java)
    /**
     * Holds only the listener registered by start, so that stop can remove it; current's listeners
     * are never stored here.
     */
    private var listener: LocationListener? = null

    // Fine or coarse access both count, as MainActivity's permission result does; coarse-only
    // access gets network fixes, since the GPS provider needs fine access.
    override fun hasPermission(): Boolean =
        fine() || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun fine() = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun start(onFix: (Fix) -> Unit, onDenied: () -> Unit) {
        // Clearing first keeps a repeated start from leaving an older listener registered and
        // reporting twice.
        stop()
        if (!hasPermission()) { onDenied(); return }
        val l = LocationListener { loc -> onFix(loc.toFix()) }
        listener = l
        try {
            // Cached fixes go through the same listener, so onFix can fire up to twice, GPS then
            // network, before any live update.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
                runCatching { locationManager.getLastKnownLocation(p) }.getOrNull()?.let { cached ->
                    if (System.currentTimeMillis() - cached.time < 10_000) l.onLocationChanged(cached)
                }
            }
            // GPS is requested only with fine access, every 1s. Network is requested every 5s. The
            // distance filter of 0 passes on every fix.
            if (fine() && locationManager.allProviders.contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, l, Looper.getMainLooper())
            if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, l, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // The listener field stays set, so a later stop still removes any provider that did
            // register.
            onDenied()
        }
    }

    override suspend fun current(timeoutMs: Long): Fix? {
        if (!hasPermission()) return null
        // A cached fix under 10s old returns at once, and no listener is registered.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
            runCatching { locationManager.getLastKnownLocation(p) }.getOrNull()?.let { cached ->
                if (System.currentTimeMillis() - cached.time < 10_000) return cached.toFix()
            }
        }
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Fix?> { cont ->
                val l = object : LocationListener {
                    // The listener unregisters itself on the first fix. The isActive check stops
                    // it from resuming a continuation that the timeout has already cancelled.
                    override fun onLocationChanged(loc: Location) {
                        locationManager.removeUpdates(this)
                        if (cont.isActive) cont.resume(loc.toFix())
                    }
                }
                try {
                    locationManager.requestLocationUpdates(if (fine()) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER, 0L, 0f, l, Looper.getMainLooper())
                } catch (e: Exception) {
                    // A failed registration resumes with null at once, instead of waiting out the
                    // timeout.
                    if (cont.isActive) cont.resume(null)
                }
                // When the timeout cancels the wait, this removes the listener and current returns
                // null.
                cont.invokeOnCancellation { runCatching { locationManager.removeUpdates(l) } }
            }
        }
    }

    override fun lastKnown(): Fix? {
        if (!hasPermission()) return null
        // The newest cache wins whatever its age or accuracy; for example, network at time 1500
        // beats GPS at 1000.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }?.toFix()
    }

    private fun Location.toFix() = Fix(
        lat = latitude, lng = longitude,
        accuracy = if (hasAccuracy()) accuracy.toDouble() else null,
        speed = if (hasSpeed()) speed.toDouble() else null,
        heading = if (hasBearing()) bearing.toDouble() else null,
    )

    override fun stop() {
        listener?.let { runCatching { locationManager.removeUpdates(it) } }
        listener = null
    }
}
