package app.xgo.captain.login

/**
 * Arabic UI copy for the captain login screen.
 */
object LoginText {
  const val TITLE = "أهلاً كابتن"                        // Welcome captain

  const val PHONE_LABEL = "رقم موبايلك المسجّل عند الإدارة" // Registered mobile number
  /**
   * Keep this pattern the same as the example spelled out in BAD_PHONE.
   */
  const val PHONE_PLACEHOLDER = "09XXXXXXXX"
  const val PHONE_NOTE = "منأكّد رقمك برسالة واتساب منك — الرقم لازم يكون مسجّل ككابتن." // WhatsApp confirm; number must be registered as captain

  const val SEND = "تحقق عبر واتساب"                     // Verify via WhatsApp
  const val ENTER = "ادخل"                              // Enter
  const val CHANGE = "غيّر الرقم"                       // Change number
  const val RESEND = "ابعتلي كود جديد"                   // Send me a new code

  const val FB_AUTO = "ما وصلتنا رسالتك لسا — بعتنالك كود ع واتساب، اكتبه تحت"
    // Your message hasn't reached us yet — we sent you a code on WhatsApp, type it below
  const val FB_MANUAL = "بعتنالك كود ع واتساب، اكتبه تحت" // Code sent via WhatsApp, type below

  const val WA_SHARE = "مشاركة…"                         // Share…
  const val WA_EXPIRED = "انتهت صلاحية الطلب — غيّر الرقم واطلب من جديد" // Request expired — change number & request again

  /**
   * display is inserted exactly as passed, with no formatting.
   */
  fun waWaiting(display: String) = "بانتظار رسالتك من واتساب الرقم $display…" // Waiting from WhatsApp number
  /**
   * Message text, a blank line, then a parenthesised note naming waNumber; text "X" with waNumber
   * "N" yields "X", an empty line, then the note ending in ": N)".
   */
  fun shareText(i: Inbound) = "${i.text}\n\n(ابعتها لرقم يلا خدني XGo: ${i.waNumber})" // Message text plus the XGo number to send it to
  fun timer(left: Int) = "فيك تطلب كود جديد بعد $left ثانية" // Can request new code in N seconds

  // WhatsApp
  const val WA_BIZ = "واتساب أعمال"                       // WhatsApp Business
  const val WA_GO = "ارسل عبر واتساب"                     // Send via WhatsApp
  const val WA_APP = "واتساب"                            // WhatsApp
  const val WA_PICK_CAP = "أو افتح من:"                   // Or open from
  const val WA_ARRIVED = "وصلت رسالتك ✅"                 // Your message arrived
  const val WA_MISMATCH = "وصلت رسالتك، بس من واتساب رقم غير الرقم يلي كتبته — ابعت من واتساب الرقم الصحيح أو غيّر الرقم" // Wrong-number guard
  const val WA_UNKNOWN = "وصلت رسالتك بس ما قدرنا نتأكد من رقمك — اكتب الكود يلي بعتناه تحت" // Unverifiable

  const val BUSY = "ثواني…"                            // Seconds...
  const val LOGIN_FAIL = "ما زبط الدخول — جرّب تاني"              // Login didn't go through

  const val SEND_FAIL = "ما زبط نبعت الكود — جرّب تاني"  // Couldn't send the code

  const val RESEND_FAIL = "ما زبط نبعت كود جديد"  // Couldn't send a new code

  const val TIMER_DONE = "ما وصلك الكود؟"

  const val SEND_ME = "ما عندك واتساب على هالجهاز؟ ابعتولي كود ع واتساب" // No WhatsApp here? Send me a WhatsApp code

  const val SEND_ME_AGAIN = "ابعتولي كود جديد"           // Send me a new code

  const val MANUAL_SUMMARY = "واتساب رقمك على جهاز تاني؟" // WhatsApp number on another device?

  /**
   * Repeats the PHONE_PLACEHOLDER pattern; change both together.
   */
  const val BAD_PHONE = "الرقم مو مضبوط — اكتبه متل 09XXXXXXXX" // Number not valid — write it like 09XXXXXXXX

  const val COPIED = "انسخت الرسالة ✅"                   // Message copied

  const val COPY = "نسخ الرسالة"                         // Copy message

  /**
   * The digit count is fixed in this wording, so a different code length needs a text change.
   */
  const val CODE6 = "الكود 6 أرقام — اكتبه كامل"           // Code must be 6 digits

  /**
   * Read this as seconds, the unit the timer() text prints, since it sits among copy rather than
   * config.
   */
  const val RESEND_S = 60

}
