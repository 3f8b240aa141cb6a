package dev.zalroza.cyvinor.pricing

/** Persists the last fetched plan list, so prices show before the network answers. */
interface PricingStore {
    /** Null when nothing usable is stored. */
    fun load(): List<PricingPlan>?
    fun save(plans: List<PricingPlan>)
}
