package dev.zalroza.cyvinor.ui

import dev.zalroza.cyvinor.pricing.PricingRepository

/**
 * Hands off to the pricing repository's refresh and touches no UI state.
 */
suspend fun planRefresh(pricingRepository: PricingRepository) {
    pricingRepository.refresh()
}
