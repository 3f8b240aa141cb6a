/*
 * Holds one plan's amount, currency and period, plus optional trial days and highlight flag, as
 * serializable data.
 */
package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.Serializable

@Serializable
data class PricingPlan(
    val id: PlanId,
    val amount: Double,
    val currency: String,
    val period: Period,
    val priceId: String = "",
    val trialDays: Int = 0,
    val highlight: Boolean = false,
)
