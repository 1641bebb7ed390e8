package app.xgo.captain.ride

import androidx.compose.runtime.Composable
import app.xgo.captain.ui.SheetBody

/**
 * One top-level instance, so every caller shares the same composable lambda.
 */
private val ARRIVED_VOICE: @Composable () -> Unit = { SheetBody("استعملها بس إذا وصلت فعلاً والـGPS مو عم يزبط.") }

/** The no-GPS confirm sheet's body. */
@Composable
fun NoGpsBody() = ARRIVED_VOICE()
