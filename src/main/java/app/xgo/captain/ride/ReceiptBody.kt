package app.xgo.captain.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.format.Fmt
import app.xgo.captain.theme.Text
import app.xgo.captain.theme.Xgo

/** The receipt of a finished ride: the closing numbers, the server's lines and the customer rating. */
@Composable
fun ReceiptBody(id: Long, rc: Receipt, ride: RideDetail?, rating: CustomerRating?) {
    val c = Xgo.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("مشوار \u2066#$id\u2069", color = c.ink2, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        ride?.let { r ->
            val route = listOfNotNull(r.fromText?.ifEmpty { null }, r.toText?.ifEmpty { null }).joinToString(" ← ")
            if (route.isNotEmpty()) Text(route, color = c.ink, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        Column(
            Modifier.fillMaxWidth().background(c.surface2, RoundedCornerShape(14.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            (rc.finalFare ?: rc.fare)?.let { ReceiptLine("الأجرة", Fmt.money(it), c.ink) }
            rc.split?.let { DiscountLine(it, c.ink, c.warnSoft) }
            rc.couponCredit?.takeIf { it != 0.0 }?.let { ReceiptLine("رصيد الكوبون", "+" + Fmt.money(it), c.ok) }
            rc.commission?.let { ReceiptLine("العمولة", Fmt.money(-it), c.danger) }
            RideLogic.receiptNet(rc)?.let { ReceiptLine("صافي إلك", Fmt.money(it), c.brandInk, true) }
            rc.balanceAfter?.let { ReceiptLine("رصيدك هلق", Fmt.money(it), c.ink) }
            rc.closedAt?.let { Fmt.parseServerTime(it) }?.let { ReceiptLine("وقت الإغلاق", Fmt.syria(it), c.ink2) }
            for (t in rc.texts) Text(t, color = c.ink, fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
        }
        rating?.let { RateCustomerBox(it) }
    }
}

@Composable
private fun ReceiptLine(label: String, value: String, color: Color, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Xgo.colors.ink2, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("\u2066$value\u2069", color = color, fontSize = if (bold) 17.sp else 15.sp, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Bold)
    }
}
