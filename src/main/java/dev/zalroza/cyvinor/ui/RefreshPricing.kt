/*
 * Suspends on the pricing repository's refresh call; nothing else happens here.
 */
package dev.zalroza.cyvinor.ui

import dev.zalroza.cyvinor.pricing.PricingRepository

private suspend fun refreshPricing(pricingRepository: PricingRepository) {
    pricingRepository.refresh()
}
