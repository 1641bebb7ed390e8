/*
 * Carries one parsed driver-profile reply: driver, wallet, ban, shift, today, features and config,
 * with topupBonusPct defaulting to 0.
 */
package app.xgo.captain.core

import org.json.JSONObject

data class MeResponse(
    val driver: Driver,
    val wallet: Wallet?,
    val ban: Ban?,
    val hasBan: Boolean,
    val shift: ServerShift?,
    val config: JSONObject?,
    val today: Today?,
    val hasToday: Boolean,
    val features: Features?,
    val hasFeatures: Boolean,
    val sosCall: String?,
    val topupBonusPct: Int = 0,
)
