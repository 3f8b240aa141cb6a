/*
 * Runs checkout for a plan: it sets the loading and clicked state, logs telemetry, then opens the
 * repository's checkout URL.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import dev.zalroza.cyvinor.pricing.PlanId
import dev.zalroza.cyvinor.pricing.PricingPlan
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.telemetry.Telemetry

internal suspend fun planCheckout(
    plan: PricingPlan,
    telemetry: Telemetry,
    pricingRepository: PricingRepository,
    uriHandler: UriHandler,
    loadingPlan: MutableState<PlanId?>,
    planClicked: MutableState<Boolean>,
) {
    loadingPlan.value = plan.id
    // planClicked is never reset here, so PaywallDismissedEffect will skip its dismissal event
    // later.
    planClicked.value = true
    telemetry.track("plan_selected", mapOf("plan" to plan.id.name.lowercase()))
    try {
        // When the URL is null, checkout_opened is not tracked, but the finally block still clears
        // loadingPlan.
        val url = pricingRepository.createCheckoutUrl(plan) ?: return
        uriHandler.openUri(url)
        telemetry.track("checkout_opened", mapOf("plan" to plan.id.name.lowercase()))
    } finally {
        // Runs on an early return or an exception, so the loading mark never stays stuck on this
        // plan.
        loadingPlan.value = null
    }
}
