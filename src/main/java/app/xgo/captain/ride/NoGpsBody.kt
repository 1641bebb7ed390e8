/*
 * Supplies the no-GPS confirm sheet's body by invoking one stored composable lambda that holds
 * fixed text.
 */
package app.xgo.captain.ride

import androidx.compose.runtime.Composable
import app.xgo.captain.ui.SheetBody

private val NO_GPS_BODY: @Composable () -> Unit = { SheetBody("استعملها بس إذا وصلت فعلاً والـGPS مو عم يزبط.") }

/** The no-GPS confirm sheet's body. */
@Composable
fun NoGpsBody() = NO_GPS_BODY()
