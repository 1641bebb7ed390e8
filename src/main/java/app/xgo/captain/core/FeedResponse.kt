/*
 * Holds one parsed feed reply: the offer list, the driver's active offer, wallet, shift, server
 * time and raw config JSON.
 */
package app.xgo.captain.core

import org.json.JSONObject

data class FeedResponse(
    val offers: List<Offer>,
    val active: Offer?,        // عرضك الفعّال (لو عندك)
    val reason: String?,
    val serverTime: String?,
    val rev: String?,
    val wallet: Wallet?,
    val shift: ServerShift?,
    val hasShift: Boolean,
    val config: JSONObject?,
)
