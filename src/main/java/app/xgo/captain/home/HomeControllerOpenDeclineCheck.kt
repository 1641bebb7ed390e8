package app.xgo.captain.home

import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// شبكة أمان بالرفض: الطلب ممكن يكون أُخذ/حُذف والشيت مفتوح.
// بدون هالفحص الشيت بيضل "قرار طلبك" فوق رايد ماتت
internal suspend fun HomeController.checkRideGone(id: Long, gone: Ref.BooleanRef) {
    // Only a 404, or a ride that is no longer open, reaches the sheet rewrite; any other outcome
    // keeps the sheet.
    try {
        val result = withContext(Dispatchers.IO) {
            api.get("/captain/ride/$id", 0, 6_000)
        }
        // A missing ride object gives nothing to judge, so the sheet stays.
        val ride = result.data.optJSONObject("ride") ?: return
        // 404 يُلتقط أدناه؛ DISPATCHING بلا ملكية = العرض لسا قائم → لا تحكم
        val stillOpen =
            ride.optString("status") == "DISPATCHING" && !ride.optBoolean("mine")
        if (stillOpen) return
    } catch (e: ApiError) {
        if (e.status != 404) return // مو موثوق → لا تحكم
    } catch (e: Exception) {
        return // خطأ → لا تحكم
    }
    // gone is shared between checks, so the sheet is rewritten at most once.
    if (gone.element) return
    if (sheets.current?.id != "decline-sheet") return // الشيت مو مفتوح — لا تعدّله
    gone.element = true
    sheets.update { spec ->
        spec.copy(
            title = "هالطلب راح — ما في خصم",
            buttons = listOf(
                SheetBtn("تمام، شيله", BtnStyle.PRIMARY, "gone"),
            ),
        )
    }
}
