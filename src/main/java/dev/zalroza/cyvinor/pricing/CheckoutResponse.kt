/*
 * Serializable checkout reply that carries a single URL string.
 */
package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckoutResponse(val url: String)
