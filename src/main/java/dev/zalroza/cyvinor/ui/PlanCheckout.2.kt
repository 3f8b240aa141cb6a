package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import dev.zalroza.cyvinor.pricing.PlanId
import dev.zalroza.cyvinor.pricing.PricingPlan
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.telemetry.Telemetry

suspend fun planCheckout(
    plan: PricingPlan,
    telemetry: Telemetry,
    pricingRepository: PricingRepository,
    uriHandler: UriHandler,
    loadingPlan: MutableState<PlanId?>,
    planClicked: MutableState<Boolean>,
) {
    loadingPlan.value = plan.id
    planClicked.value = true
    telemetry.track("plan_selected", mapOf("plan" to plan.id.name.lowercase()))
    try {
        val url = pricingRepository.createCheckoutUrl(plan)
        // A null URL opens nothing and skips the checkout_opened event.
        if (url != null) {
            uriHandler.openUri(url)
            telemetry.track("checkout_opened", mapOf("plan" to plan.id.name.lowercase()))
        }
    } finally {
        // Runs even if createCheckoutUrl throws or the coroutine is cancelled, so the loading
        // marker never sticks; planClicked stays true.
        loadingPlan.value = null
    }
}
