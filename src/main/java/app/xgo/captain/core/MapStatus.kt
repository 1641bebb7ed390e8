/*
 * Builds the Arabic status line shown above the home map from the map state, offer count, location
 * fix and GPS permission.
 */
package app.xgo.captain.core

object MapStatus {
    /** نصّ شريط الحالة أعلى خريطة الرئيسية — حسب وضع الإظهار والـGPS والطلبات. */
    fun homeMapStatusText(open: Boolean, failed: Boolean, offers: Int, hasPos: Boolean, gps: String): String {
        // Only exactly one offer gets the singular phrase, so 0 or 3 use the plural pattern.
        val n = if (offers == 1) "طلب واحد" else "$offers طلبات"
        // Checks run in order, so a failed map outranks a closed one, and zero offers outranks any
        // GPS state.
        if (failed) return "ما قدرنا نفتح الخريطة — الطلبات تحت متل ما هي"
        if (!open)  return "الخريطة مطفأة — الطلبات كلها بالقائمة تحت"
        if (offers == 0) return "ما في طلبات لعرضها ع الخريطة هلق"
        if (gps == "denied") return "$n ع الخريطة · موقعك مو ظاهر (إذن الموقع مقفول)"
        if (!hasPos)         return "$n ع الخريطة · لسا عم نحدد موقعك"
        return "$n ع الخريطة · وموقعك عليها"
    }
}
