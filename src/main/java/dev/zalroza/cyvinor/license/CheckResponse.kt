/*
 * Serializable reply with a status string and an optional plan that decodes as null when absent.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable
data class CheckResponse(
    val status: String,
    val plan: Plan? = null,
)
