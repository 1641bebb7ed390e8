/*
 * Drives a phone-number login through one StateFlow of LoginUi that the screen observes, with
 * every handler changing it through set. After sendCode requests a challenge, the flow splits:
 * inbound delivery shows the WhatsApp step, saves it to prefs and polls status every two seconds
 * until it is verified, expired or stopped; otherwise it moves to the code step with a resend
 * countdown. Leaving and returning to the screen while waiting starts, after 2.5 s, an outbound
 * fallback code whose challenge is kept apart in fbChallenge. The flags busy, waBusy, fbSending
 * and waActive keep requests from overlapping and stop stale coroutines from acting, and loggedIn
 * clears all state before handing over the token.
 */
package app.xgo.captain.login

import android.content.SharedPreferences
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Login state machine.
 *
 * WhatsApp inbound is the primary path (backend "delivery": "inbound"): the app requests
 * /otp/request, the user sends the given message on WhatsApp, the app polls /otp/status and
 * then verifies with the challenge id. An outbound code is the fallback: sent automatically
 * after returning to the app, or on demand.
 *
 * [now] supplies the current time in milliseconds.
 */
class LoginController(
  internal val api: Api,
  private val prefs: SharedPreferences,
  private val scope: CoroutineScope,
  private val onToken: (String) -> Unit,
  private val now: () -> Long = { System.currentTimeMillis() },
) {

  private val _ui = MutableStateFlow(LoginUi())
  val ui: StateFlow<LoginUi> = _ui

  // MutableStateFlow.update applies f to the current value atomically, so updates from concurrent
  // coroutines don't overwrite each other's fields.
  internal fun set(f: (LoginUi) -> LoginUi) { _ui.update(f) }

  // Primary challenge from the last request in sendCode or resend. Empty means none, and verify
  // then omits challenge_id.
  internal var challengeId = ""
  // Outbound fallback challenge. While it is non-empty, expired or done states and a no_code error
  // do not end the WA step, and no automatic fallback is sent.
  internal var fbChallenge = ""

  /** Runs a blocking call on Dispatchers.IO. Every Api.post call in this class routes through here. */
  internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
  // Countdown coroutine. It is cancelled before a new one starts and in reset.
  private var timerJob: Job? = null
  // Re-enables the fallback send button 60 s after a successful send.
  private var sendMeJob: Job? = null

  // ── WA inbound poll ──
  internal var waActive = false
  private var waLeft = false          // the screen was paused while waiting
  // Pending 2.5 s automatic fallback. It is cancelled on a verified state and by waStop.
  internal var backJob: Job? = null
  // At most one poll chain runs, because poll cancels this job before launching another.
  private var pollJob: Job? = null
  // Shared by sendCode, verify and resend, so any one of them blocks the other two until it
  // finishes.
  internal var busy = false
  // Keeps waVerify from running twice and holds back the automatic fallback while a verify is in
  // flight.
  private var waBusy = false

  // When false, poll skips the network call but still reschedules, so polling resumes once the
  // screen is visible.
  internal var visible = true

  public companion object { const val WA_KEY = "cap2_wa_otp" }

  // ── persistence ──
  private fun waSave(inb: Inbound?, ttl: Int? = null, fb: String? = null) {
    val ui = _ui.value
    // A null inbound removes the saved blob. This is used on terminal states, login and reset.
    if (inb == null) { prefs.edit().remove(WA_KEY).apply(); return }
    // The same challenge's earlier save. Re-saving it with a fallback challenge keeps its timestamp,
    // so the ttl window never extends, and its ttl unless a new one is given, so the window still
    // matches the server's expiry. A new challenge starts its own. Example: first saved at 1,000 ms
    // with ttl 600, restore is refused from 601,000 ms on.
    val prev = JSONObject(prefs.getString(WA_KEY, "{}") ?: "{}").takeIf { it.optString("challenge") == challengeId }
    val o = JSONObject()
      .put("send", ui.phoneSend)
      .put("display", ui.phoneDisplay)
      .put("challenge", challengeId)
      .put("text", inb.text)
      .put("wa_number", inb.waNumber)
      .put("link", inb.link)
      .put("ttl", ttl ?: prev?.optInt("ttl", 600) ?: 600)
    o.put("at", prev?.optLong("at")?.takeIf { it > 0 } ?: now())
    // o is built fresh, so a fallback challenge is stored only when fb is passed in.
    fb?.let { o.put("fb", it) }
    prefs.edit().putString(WA_KEY, o.toString()).apply()
  }

  /**
   * Rebuilds the WA step from the persisted blob while its challenge is still within its ttl.
   * With a saved fallback challenge the fallback box is shown again; otherwise the automatic
   * fallback is triggered as if the user had just returned to the app.
   */
  fun restore() {
    val raw = prefs.getString(WA_KEY, null) ?: return
    // Malformed JSON is ignored, like a missing key.
    val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
    if (o.optString("challenge").isEmpty() || o.optLong("at") == 0L) return
    // ttl is in seconds and the comparison is in milliseconds. Example: saved at 5,000 ms with ttl
    // 300, restore works up to 304,999 ms.
    if (now() - o.optLong("at") >= o.optInt("ttl", 600) * 1000L) return
    // Set before showWa because the poll it starts posts challengeId.
    challengeId = o.optString("challenge")
    set { it.copy(phoneSend = o.optString("send"), phoneDisplay = o.optString("display")) }
    showWa(Inbound(o.optString("text"), o.optString("wa_number"), o.optString("link")))
    val fb = o.optString("fb")
    if (fb.isNotEmpty()) {
      // Must follow showWa, which clears fbChallenge.
      showFallbackBox(fb)
    } else {
      waLeft = true   // treat as if we just left the app → automatic fallback fires
      // Acts only because showWa just set waActive. It polls at once and arms the 2.5 s fallback.
      onResume()
    }
  }

  // ── msg line ──
  fun setMessage(text: String?) { set { it.copy(message = text) } }

  // ── step 1 ──
  fun onPhoneInput(v: String) {
    set { it.copy(phoneInput = LoginRules.westernDigits(v)) }
  }

  fun sendCode() {
    if (busy) return
    // Returns null for an invalid number, otherwise a pair of the number to send and the number to
    // display.
    val p = LoginRules.normalize(_ui.value.phoneInput)
    if (p == null) { set { it.copy(phoneError = "الرقم مو مضبوط — اكتبه متل 09XXXXXXXX") }; return }
    busy = true
    set { it.copy(sending = true, phoneError = null) }
    scope.launch {
      try {
        val (send, display) = p
        val d = io {
          api.post("/captain/otp/request", JSONObject().put("phone", send).put("delivery", "inbound"), anon = true).data
        }
        // Stored before branching, so both the WA path and the code path verify against it.
        challengeId = d.optString("challenge_id")
        set { it.copy(phoneSend = send, phoneDisplay = display) }
        val inb = d.optJSONObject("inbound")
        // Falls back to the code step when the server picked another delivery or left out the
        // inbound object.
        if (d.optString("delivery") == "inbound" && inb != null) {
          val inbound = Inbound(inb.optString("text"), inb.optString("wa_number"), inb.optString("link"))
          showWa(inbound)
          // expires_in, defaulting to 600 s, becomes the ttl that restore checks.
          waSave(inbound, d.optInt("expires_in", 600))
        } else {
          set { it.copy(step = LoginStep.OTP, otpInput = "", otpError = null) }
          countdown()
        }
      } catch (e: ApiError) {
        set { it.copy(phoneError = e.text) }
      } finally {
        // finally also runs on cancellation and on ApiError, so busy is always released.
        busy = false
        set { it.copy(sending = false) }
      }
    }
  }

  // ── step 2 ──
  private fun showWa(inb: Inbound) {
    // A new WA step starts without any fallback from an earlier one.
    fbChallenge = ""
    set {
      it.copy(
        step = LoginStep.WA,
        inbound = inb,
        waStatus = LoginText.waWaiting(it.phoneDisplay.orEmpty()),
        waTone = WaTone.NONE,
        fallbackOpen = false,
        fallbackInput = "",
      )
    }
    waActive = true
    waLeft = false
    poll(after = 0)
  }

  internal fun waMsg(t: String, tone: WaTone = WaTone.NONE) {
    set { it.copy(waStatus = t, waTone = tone) }
  }

  // Stops polling and the pending fallback but leaves the saved blob. Callers ending for good also
  // call waSave(null).
  internal fun waStop() {
    waActive = false
    pollJob?.cancel()
    backJob?.cancel()
  }

  fun onPause() { if (waActive) waLeft = true }

  fun onResume() {
    // Acts only on a return after a pause during WA waiting.
    if (!waActive || !waLeft) return
    waLeft = false
    // Polls immediately in case the message was sent while the app was away.
    poll(0)
    backJob?.cancel()
    backJob = scope.launch {
      delay(2500) // grace period before the automatic fallback
      // Re-checked after the delay: a stopped WA step, an existing fallback or a verify in flight
      // cancels the automatic send.
      if (waActive && fbChallenge.isEmpty() && !waBusy) sendFallback(auto = true)
    }
  }

  fun setVisible(v: Boolean) { visible = v }

  internal fun poll(after: Long) {
    pollJob?.cancel()
    pollJob = scope.launch {
      if (after > 0) delay(after)
      // waStop may have run during the delay.
      if (!waActive) return@launch
      var st: String? = null
      // While not visible, st stays null and falls to the reschedule branch.
      if (visible) {
        try {
          st = io {
            api.post("/captain/otp/status", JSONObject().put("challenge_id", challengeId), anon = true).data.optString("state")
          }
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { st = null }
      }
      // Every non-terminal state schedules exactly one follow-up poll.
      if (!waActive) return@launch
      // Verified leads to waVerify. Expired or done with no fallback ends the step. Anything else,
      // including null, mismatch, unknown, or expired with a fallback open, polls again in 2 s.
      when {
        // The pending automatic fallback must not fire while verification runs.
        st == "verified" -> { backJob?.cancel(); waMsg("وصلت رسالتك ✅", WaTone.OK); waVerify() }
        (st == "expired" || st == "done") && fbChallenge.isEmpty() -> { waStop(); waSave(null); waMsg("انتهت صلاحية الطلب — غيّر الرقم واطلب من جديد", WaTone.ERR) }
        else -> {
          if (st == "mismatch") {
            waMsg("وصلت رسالتك، بس من واتساب رقم غير الرقم يلي كتبته — ابعت من واتساب الرقم الصحيح أو غيّر الرقم", WaTone.ERR)
          } else if (st == "unknown") {
            waMsg("وصلت رسالتك بس ما قدرنا نتأكد من رقمك — اكتب الكود يلي بعتناه تحت", WaTone.ERR)
          }
          poll(after = 2000)
        }
      }
    }
  }

  // Called from poll on the verified state, and it reaches login without any code.
  internal suspend fun waVerify() {
    // No phone yet means there is nothing to verify.
    val send = _ui.value.phoneSend ?: return
    if (waBusy) return
    waBusy = true
    try {
      val d = io {
        api.post("/captain/otp/verify", JSONObject().put("phone", send).put("challenge_id", challengeId).put("inbound", true), anon = true).data
      }
      loggedIn(d.getString("token"))
    } catch (e: ApiError) {
      waMsg(e.text, WaTone.ERR)
      // Example: no_code with no fallback ends the step, but with a fallback open polling
      // continues so the code can still be typed. not_registered always ends it.
      val terminal = (e.code == "no_code" && fbChallenge.isEmpty()) || e.code == "not_registered"
      if (terminal) { waStop(); waSave(null) } else poll(2000)
    } finally {
      waBusy = false
    }
  }

  // ── fallback (outbound code) ──
  private fun showFallbackBox(challenge: String) {
    // Verified later by fallbackVerify, separately from challengeId.
    fbChallenge = challenge
    set { it.copy(fallbackOpen = true) }
  }

  private var fbSending = false

  fun sendFallback(auto: Boolean) {
    val send = _ui.value.phoneSend
    // Does nothing while a send is running, after the WA step ended, or before a phone is known.
    if (fbSending || !waActive || send == null) return
    fbSending = true
    // The button stays disabled for 60 s after success and is re-enabled at once on ApiError.
    set { it.copy(sendMeDisabled = true) }
    scope.launch {
      try {
        val d = io {
          api.post("/captain/otp/request", JSONObject().put("phone", send).put("delivery", "outbound"), anon = true).data
        }
        // Login, expiry or reset may have stopped the WA step during the request.
        if (!waActive) return@launch
        showFallbackBox(d.optString("challenge_id"))
        // Saving fb makes restore reopen the box instead of firing another automatic send.
        _ui.value.inbound?.let { waSave(it, fb = fbChallenge) }
        waMsg(
          if (auto) "ما وصلتنا رسالتك لسا — بعتنالك كود ع واتساب، اكتبه تحت" else "بعتنالك كود ع واتساب، اكتبه تحت",
          if (auto) WaTone.ERR else WaTone.NONE,
        )
        set { it.copy(fallbackInput = "", sendMeLabel = "ابعتولي كود جديد") }
        sendMeJob?.cancel()
        sendMeJob = scope.launch {
          delay(60_000) // re-enable sending a new code after a minute
          set { it.copy(sendMeDisabled = false) }
        }
      } catch (e: ApiError) {
        set { it.copy(sendMeDisabled = false) }
        // Automatic sends that get status 429 stay silent. Manual sends show the error.
        if (!(auto && e.status == 429)) waMsg(e.text, WaTone.ERR)
      } finally {
        fbSending = false
      }
    }
  }

  fun onFallbackInput(v: String) {
    val c = LoginRules.codeInput(v)
    set { it.copy(fallbackInput = c) }
    // Verifies automatically when the sanitized input reaches six characters.
    if (c.length == 6) fallbackVerify()
  }

  fun fallbackVerify() {
    val send = _ui.value.phoneSend
    // The busy flag lives in the UI state here, which also lets the screen show progress.
    if (_ui.value.fallbackBusy) return
    if (fbChallenge.isEmpty()) return
    if (send == null) return
    val code = LoginRules.codeInput(_ui.value.fallbackInput)
    // Any length other than six is rejected before a request is made.
    if (code.length != 6) { waMsg("الكود 6 أرقام — اكتبه كامل", WaTone.ERR); return }
    set { it.copy(fallbackBusy = true) }
    scope.launch {
      try {
        val d = io {
          api.post("/captain/otp/verify", JSONObject().put("phone", send).put("code", code).put("challenge_id", fbChallenge), anon = true).data
        }
        loggedIn(d.getString("token"))
      } catch (e: ApiError) {
        waMsg(e.text, WaTone.ERR)
        // Cleared on rejection so the user types a fresh code.
        set { it.copy(fallbackInput = "") }
      } finally {
        set { it.copy(fallbackBusy = false) }
      }
    }
  }

  fun copied() { waMsg("انسخت الرسالة ✅", WaTone.OK) }

  // ── OTP step ──
  private fun countdown() {
    // Cancelling first makes resend restart the count from RESEND_S.
    timerJob?.cancel()
    timerJob = scope.launch {
      var s = LoginText.RESEND_S
      set { it.copy(timerText = LoginText.timer(s), resendVisible = false) }
      // Example with a start of 3: it shows 3, then 2 and 1 a second apart, and at 3 s it shows
      // the resend prompt and stops.
      while (true) {
        delay(1000)
        s--
        if (s <= 0) {
          set { it.copy(timerText = "ما وصلك الكود؟", resendVisible = true) }
          break
        }
        set { it.copy(timerText = LoginText.timer(s)) }
      }
    }
  }

  fun onOtpInput(v: String) {
    val c = LoginRules.codeInput(v)
    set { it.copy(otpInput = c) }
    if (c.length == 6) verify()
  }

  fun verify() {
    val send = _ui.value.phoneSend
    // Uses the same busy flag as sendCode and resend.
    if (busy || send == null) return
    val code = LoginRules.codeInput(_ui.value.otpInput)
    if (code.length < 6) { set { it.copy(otpError = "الكود 6 أرقام — اكتبه كامل") }; return }
    busy = true
    set { it.copy(otpBusy = true, otpError = null) }
    scope.launch {
      try {
        val body = JSONObject().put("phone", send).put("code", code)
        // Sent only when a request returned a challenge.
        if (challengeId.isNotEmpty()) body.put("challenge_id", challengeId)
        val d = io { api.post("/captain/otp/verify", body, anon = true).data }
        loggedIn(d.getString("token"))
      } catch (e: ApiError) {
        set { it.copy(otpInput = "", otpError = e.text) }
      } finally {
        busy = false
        set { it.copy(otpBusy = false) }
      }
    }
  }

  fun resend() {
    // Requests an outbound code that replaces challengeId, then restarts the countdown.
    val send = _ui.value.phoneSend ?: return
    if (busy) return
    busy = true
    scope.launch {
      try {
        val d = io {
          api.post("/captain/otp/request", JSONObject().put("phone", send).put("delivery", "outbound"), anon = true).data
        }
        challengeId = d.optString("challenge_id")
        set { it.copy(otpError = null) }
        countdown()
      } catch (e: ApiError) {
        // Shows a generic message when the server text is empty.
        set { it.copy(otpError = e.text.ifEmpty { "ما زبط نبعت كود جديد" }) }
      } finally {
        busy = false
      }
    }
  }

  // ── manual entry toggle ──
  fun toggleManual() { set { it.copy(manualOpen = !it.manualOpen) } }

  internal fun loggedIn(token: String) {
    // Polling, the saved blob and the UI are all cleared before onToken sees the token.
    waStop(); waSave(null)
    reset()
    onToken(token)
  }

  fun reset() {
    waStop()
    timerJob?.cancel()
    sendMeJob?.cancel()
    challengeId = ""
    fbChallenge = ""
    waSave(null)
    // Only message and phoneInput survive. Every other field returns to its default.
    set { LoginUi(message = it.message, phoneInput = it.phoneInput) }
  }
}
