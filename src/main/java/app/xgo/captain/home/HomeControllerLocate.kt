package app.xgo.captain.home

import app.xgo.captain.shift.Locator

// لاقط الموقع، بثلاث طبقات:
//  ١) ما في صلاحية موقع؟ نطلبها؛ رفض → gpsHelp
//  ٢) عندنا آخر موقع معروف؟ ارسمه فوراً
//  ٣) نطلب موقع حي بحد ٨ ثواني؛ ولا نتيجة وما في موقع مرسوم → تنبيه
internal suspend fun HomeController.runLocate(loc: Locator) {
    try {
        if (!loc.hasPermission()) {
            val granted = shift.requestPermission()
            if (!granted) {
                gpsHelp()
                return
            }
        }
        // Checked again after the request, so a grant that never took effect still ends in
        // gpsHelp.
        if (loc.hasPermission()) {
            val first = loc.lastKnown()
            if (first != null) {
                showLook(first)
            }
            val live = loc.current(8000)
            if (live != null) {
                showLook(live)
            } else if (lookPos == null) {
                toasts.show("ما قدرنا نحدد موقعك — تأكد إنو الـGPS شغّال")
            }
        } else {
            gpsHelp()
        }
    } finally {
        // Cleared on every exit, including the early return and exceptions.
        locating = false
    }
}
