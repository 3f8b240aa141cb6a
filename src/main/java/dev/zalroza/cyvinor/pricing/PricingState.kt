package dev.zalroza.cyvinor.pricing

/** What the paywall shows for the plan catalog. */
sealed interface PricingState {
    data object Loading : PricingState
    data class Loaded(val plans: List<PricingPlan>) : PricingState
    data object Error : PricingState
}
