package app.xgo.captain

import androidx.compose.foundation.pager.PagerState

import app.xgo.captain.core.Offer
import app.xgo.captain.home.HomeController

// Reports the id of the offer on the pager's current page, or null when that page has no offer.
internal fun tickCurrentOffer(controller: HomeController, offers: List<Offer>, pager: PagerState) {
    // getOrNull turns an empty list or a page past its end into null, never an exception.
    controller.tick(offers.getOrNull(pager.currentPage)?.id)
}
