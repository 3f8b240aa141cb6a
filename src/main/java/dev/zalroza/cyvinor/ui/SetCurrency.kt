/*
 * Passes the currency string unchanged to the pricing repository's setCurrency.
 */
package dev.zalroza.cyvinor.ui

import dev.zalroza.cyvinor.pricing.PricingRepository

internal suspend fun setCurrency(pricingRepository: PricingRepository, currency: String) {
    pricingRepository.setCurrency(currency)
}
