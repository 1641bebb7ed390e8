/*
 * Restores a captain's signed-in state at boot and keeps it alive. restore() checks for a token
 * and shows a saved snapshot of the last profile if it is fresh enough. It then fetches
 * /captain/me; on success it fills the store, saves a new snapshot, starts the feed and syncs the
 * shift. Failures other than 401 and the service-off 404 schedule a backoff retry with a
 * per-second countdown in the store. Logout and session death both end in clear(), which stops the
 * feed and shift, drops the token and snapshot, and resets the state.
 */
package app.xgo.captain.core

import android.content.SharedPreferences
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.push.Push
import app.xgo.captain.shift.ShiftEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Session = boot restore (أونلاين أو آخر قيمة معروفة) + إعادة محاولة بـ backoff +
 * logout+callback.
 */
class Session(
    private val store: Store,
    private val api: Api,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val feed: Feed,
    private val shift: ShiftEngine,
    private val token: () -> String?,
    private val clearToken: () -> Unit,
    private val toLogin: (String?) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Makes sessionDead act only once per session; onLoggedIn resets it, and logout sets it before
    // clearing.
    private var deadFired = false
    // Stays true until the launched restore coroutine finishes, so a restore() call during a fetch
    // is ignored.
    private var restoring = false
    // Index into BOOT_BACKOFF; a successful fetch or retryNow sets it back to zero.
    private var bootTry = 0
    private var bootJob: Job? = null
    private var countdownJob: Job? = null

    companion object {
        const val SNAP_KEY = "captain2:snap"
        /**
         * Seven days in milliseconds; a snapshot this old or older is not used.
         */
        const val SNAP_MAX_AGE = 7 * 24 * 3600 * 1000L
        /**
         * Wait in seconds per failed try; from the fifth try on it stays at 30.
         */
        val BOOT_BACKOFF = intArrayOf(2, 4, 8, 16, 30)
    }

    // -- snapshot (آخر قيمة معروفة) ----

    private fun readSnap(): MeResponse? = runCatching {
        // Bad JSON or a missing "at" or "me" throws, and runCatching turns that into null, the
        // same as a stale snapshot or one without "driver".
        val raw = prefs.getString(SNAP_KEY, null) ?: return null
        val snap = JSONObject(raw)
        val me = snap.getJSONObject("me")
        if (clock() - snap.getLong("at") >= SNAP_MAX_AGE || !me.has("driver")) null
        else Parse.me(me)
    }.getOrNull()

    private fun saveSnap(raw: JSONObject) {
        val me = JSONObject()
        // Only these five keys are kept, and a key absent from the response is skipped.
        for (k in listOf("driver", "config", "today", "features", "wallet")) {
            if (raw.has(k)) me.put(k, raw.get(k))
        }
        prefs.edit().putString(SNAP_KEY, JSONObject().put("at", clock()).put("me", me).toString()).apply()
    }

    // -- الـ boot ----------------------------------------------------

    fun restore() {
        if (restoring) return
        restoring = true
        // Cancels any pending retry timer and countdown, so calling restore early does not lead to
        // a second scheduled restore.
        bootJob?.cancel(); countdownJob?.cancel()
        scope.launch {
            try {
                if (token() == null) {
                    store.set { it.copy(boot = BootPhase.LOGIN) }; return@launch
                }
                // لقطة محفوظة: التطبيق يفتح طبيعي والتحقق يصير بالخلفية
                if (store.get().driver == null) {
                    readSnap()?.let { snap ->
                        store.set { Rules.meToState(snap, it).copy(boot = BootPhase.APP, fromCache = true) }
                    }
                }
                // A snapshot may already have set the app phase; otherwise the offline screen
                // stays up if shown, so it does not flicker to restoring.
                if (store.get().boot != BootPhase.APP) {
                    store.set { it.copy(boot = if (it.boot == BootPhase.OFFLINE_RETRY) BootPhase.OFFLINE_RETRY else BootPhase.RESTORING) }
                }
                val res = try {
                    withContext(Dispatchers.IO) { api.get("/captain/me", timeoutMs = 8000, retries = 1) }
                } catch (e: ApiError) {
                    // A 401 returns without any change here; every other error starts a retry.
                    if (e.status == 404 && e.code == "not_found") {
                        store.set { it.copy(boot = BootPhase.SERVICE_OFF) }
                    } else if (e.status != 401) {
                        offlineRetry()
                    }
                    return@launch
                }
                bootTry = 0
                startSession(res.data)
            } finally {
                restoring = false
            }
        }
    }

    private fun offlineRetry() {
        // For example, bootTry 0 gives a 2-second wait, and bootTry 7 gives min(7, 4) = 4, which
        // is 30 seconds.
        val wait = BOOT_BACKOFF[minOf(bootTry, BOOT_BACKOFF.size - 1)]
        bootTry += 1
        // داخل التطبيق ما نرجع لشاشة offline، بس نعلّم إنه مش أونلاين
        if (store.get().boot == BootPhase.APP) store.set { it.copy(online = false) }
        else store.set { it.copy(boot = BootPhase.OFFLINE_RETRY, bootRetryIn = wait, fromCache = false) }
        countdownJob?.cancel()
        countdownJob = scope.launch {
            var left = wait
            while (true) {
                // With wait 2, bootRetryIn shows 1 after one second, and the loop ends at two seconds
                // as restore fires.
                delay(1000); left -= 1
                if (left <= 0) break
                if (store.get().boot == BootPhase.OFFLINE_RETRY) store.set { it.copy(bootRetryIn = left) }
            }
        }
        // If another restore is still running when this fires, the restoring flag makes this call
        // return at once.
        bootJob = scope.launch { delay(wait * 1000L); restore() }
    }

    private suspend fun startSession(raw: JSONObject) {
        val me = Parse.me(raw)
        store.set { Rules.meToState(me, it).copy(boot = BootPhase.APP, fromCache = false, online = true) }
        // Only the five snapshot keys are saved, and they are stamped with the current clock.
        saveSnap(raw)
        feed.start()
        shift.syncShift(me.shift, true)
    }

    fun retryNow() { bootTry = 0; restore() }

    /** رجوع الشبكة — إذا كنا على شاشة offline رجعي فوراً. */
    fun onWake() { if (store.get().boot == BootPhase.OFFLINE_RETRY) restore() }

    // -- دخول / خروج / توقف --------------------------------------------------------

    fun onLoggedIn() {
        deadFired = false; toLogin(null); restore()
    }

    fun sessionDead() {
        if (deadFired) return
        deadFired = true
        clear("انتهت الجلسة — ادخل من جديد")
    }

    private fun clear(message: String) {
        feed.stop(); shift.endLocal(); clearToken()
        prefs.edit().remove(SNAP_KEY).apply()
        val keep = store.get()
        // State جديد: بس updateReady و mute و mapOpen بيضلوا
        store.set { State(boot = BootPhase.LOGIN, updateReady = keep.updateReady, mute = keep.mute, mapOpen = keep.mapOpen) }
        toLogin(message)
    }

    fun logout() {
        scope.launch {
            shift.closeForLogout()
            withContext(Dispatchers.IO) { Push.unregister(prefs, api) }  // قبل الكول وقبل مسح التوكن
            // A failed logout call is ignored, so the local clear still runs.
            runCatching { withContext(Dispatchers.IO) { api.post("/captain/auth/logout", timeoutMs = 4000) } }
            // Setting the flag first stops a later sessionDead from clearing again with the expiry
            // message.
            deadFired = true; clear("طلعت من الحساب — يعطيك العافية")
        }
    }
}
