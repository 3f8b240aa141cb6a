/*
 * Serializable request body naming a price, currency and locale for checkout.
 */
package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckoutRequest(val priceId: String, val currency: String, val locale: String)
