package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.Serializable

/**
 * List of pricing plans, plus the optional currency code the amounts are quoted in.
 */
@Serializable
data class PlansResponse(
    val plans: List<PricingPlan>,
    val currency: String? = null,
)
