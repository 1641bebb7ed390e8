package app.xgo.captain.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.xgo.captain.ui.SheetBody

/** Body of the GPS-help sheet: why the location is needed, then the Android steps to allow it. */
@Composable
fun GpsHelpBody() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SheetBody("التطبيق بدو موقعك لحتى يوصلك الطلبات القريبة منك ويسجّل ورديتك.")
        androidLocationHowTo()
    }
}
