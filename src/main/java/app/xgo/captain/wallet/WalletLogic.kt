/*
 * Stateless helpers for the wallet screen: they turn transaction reason codes into Arabic labels,
 * pick a sign tone, sum transaction amounts into one net total per day, lay those totals out as
 * bars around a zero line, and check receipt uploads and Syrian mobile numbers. The sorted list
 * from dailyNets can be passed to chartBars, which returns one Bar per day in the same order. No
 * call keeps state between calls.
 */
package app.xgo.captain.wallet

import java.util.Locale

object WalletLogic {
    const val RECEIPT_MAX_BYTES = 1024 * 1024

    private val REASON = mapOf(
        "deposit" to "شحن رصيد",
        "topup_bonus" to "🎁 هدية شحن",
        "commission" to "عمولة مشوار",
        "coupon" to "تعويض قسيمة",
        "adjustment" to "تصحيح من الإدارة",
        "decline_penalty" to "غرامة رفض طلب",
        "transfer_in" to "تحويل واصلك",
        "transfer_out" to "تحويل منك",
        "approach" to "تعويض مسافة الوصول",
        "customer_topup" to "شحن رصيد زبون (قبضت كاش)",
        "wallet_fare" to "أجرة مدفوعة من رصيد الزبون",
        "customer_pay" to "دفعة من رصيد زبون"
    )

    /**
     * A null code and any code missing from the map both get the generic fallback label.
     */
    fun reasonAr(code: String?): String = REASON[code ?: ""] ?: "حركة رصيد"

    fun signedTone(n: Long): String = when {
        n < 0 -> "neg"; n > 0 -> "pos"; else -> "zero"
    }

    /**
     * تلخيص يومي على "الصافي" (لا مجموع القيم المجرّدة).
     * الإيداعات (موجبة) تُجمع مع الخصومات (سالبة): صافيّ واحد لكل يوم، مرتّبة حسب اليوم.
     */
    fun dailyNets(rows: List<TxRow>, dayOf: (String) -> String): List<DayNet> =
        rows.groupBy { dayOf(it.createdAt) }
            .mapValues { (_, rs) -> rs.sumOf { it.amount } }
            .entries.sortedBy { it.key }
            .map { DayNet(it.key, it.value) }

    /** يعيد موضع خطّ الصفر ومستطيلات الأعمدة لكل يوم داخل مساحة الرسم. */
    fun chartBars(
        days: List<DayNet>, width: Double, height: Double, pad: Double
    ): Pair<Double, List<Bar>> {
        val maxPos = days.maxOfOrNull { it.net }?.coerceAtLeast(0L) ?: 0L
        val maxNeg = days.maxOfOrNull { -it.net }?.coerceAtLeast(0L) ?: 0L
        // The range is the largest positive net plus the largest negative magnitude, with a floor
        // of 1 so the divisions below never divide by zero; for example, nets 300 and -100 give a
        // range of 400.
        val range = (maxPos + maxNeg).coerceAtLeast(1).toDouble()
        val usable = height - 2 * pad
        // With those nets, height 220 and pad 10, usable is 200 and the zero line sits at 10 +
        // 0.75 * 200 = 160, which leaves the lower quarter for negative bars.
        val zero = pad + (maxPos / range) * usable // خطّ الـ0 (السالب تحته)
        // The bar width is each day's slot minus 6, clamped to between 2 and 26, and each bar is
        // centred in its slot.
        val bw = ((width - 2 * pad) / days.size.coerceAtLeast(1) - 6).coerceAtMost(26.0).coerceAtLeast(2.0)
        val bars = days.mapIndexed { i, d ->
            val h = ((kotlin.math.abs(d.net).toDouble() / range) * usable).coerceAtLeast(1.5)
            val x = pad + i * ((width - 2 * pad) / days.size.coerceAtLeast(1)) +
                ((width - 2 * pad) / days.size.coerceAtLeast(1) - bw) / 2
            // Every bar is at least 1.5 tall, so zero-net days still show. Positive bars rise from
            // the zero line and negative bars hang below it, and the top is clamped to stay inside
            // the padding.
            Bar(d.day, d.net, x, (if (d.net >= 0) zero - h else zero)
                .coerceAtMost(height - pad - h).coerceAtLeast(pad), bw, h.coerceAtMost(usable))
        }
        return zero to bars
    }

    /**
     * التحقّق المحلّي من ملف الوصل: PDF فقط + ≤1MB. null = مقبول.
     */
    fun receiptFileError(name: String, type: String?, size: Long): String? = when {
        // Either the PDF MIME type or a case-insensitive .pdf name ending passes this check. The
        // type is checked before the size, so an empty non-PDF file reports the type error.
        type != "application/pdf" && !Regex("\\.pdf$", RegexOption.IGNORE_CASE).containsMatchIn(name) ->
            "الملف لازم يكون PDF — صدّر الوصل من شام كاش كـPDF"
        size == 0L -> "الملف فاضي"
        // The size is shown in units of 1,048,576 bytes with one decimal place, and the US locale
        // keeps a dot as the separator.
        size > RECEIPT_MAX_BYTES ->
            "الوصل كبير (${String.format(Locale.US, "%.1f", size / 1_048_576.0)}MB) — الحد 1MB"
        else -> null
    }

    /** هاتف سوري قياسيّ: 09XXXXXXXX أو +9639XXXXXXXX/009639XXXXXXXX/9639XXXXXXXX. */
    fun looksLikeSyrianMobile(raw: String): Boolean {
        val p = raw.trim()
        // After trimming, each accepted form must end in 9 followed by eight digits; the forms
        // differ only in their prefix.
        return p.matches(Regex("^0(9\\d{8})$")) ||
            p.matches(Regex("^\\+963(9\\d{8})$")) ||
            p.matches(Regex("^00963(9\\d{8})$")) ||
            p.matches(Regex("^963(9\\d{8})$"))
    }
}
