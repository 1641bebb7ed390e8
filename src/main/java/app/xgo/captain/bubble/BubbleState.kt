package app.xgo.captain.bubble

import app.xgo.captain.core.Offer

/** Срез состояния поездки/заказа для рисования кнопки. */
data class BubbleState(
    val offer: Offer?,
    val offerLeft: Int?,
    val rideId: Long?,
    val rideStatus: String?,
    val rideFrom: String?,
    val rideTo: String?,
    val rideStep: String?,
    val clientPhone: String?,
    val pill: String?,
    val gpsBad: Boolean,
)
