/*
 * Opens the pricing repository's checkout URL for a plan through the Compose URI handler.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.ui.platform.UriHandler

import dev.zalroza.cyvinor.pricing.PricingPlan
import dev.zalroza.cyvinor.pricing.PricingRepository

private suspend fun openCheckout(
    pricingRepository: PricingRepository,
    plan: PricingPlan,
    uriHandler: UriHandler,
) {
    // A null URL returns early without opening anything.
    val checkoutUrl = pricingRepository.createCheckoutUrl(plan) ?: return
    uriHandler.openUri(checkoutUrl)
}
