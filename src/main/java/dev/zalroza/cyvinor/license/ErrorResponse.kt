/*
 * Serializable shape of an error body with an optional error message.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(
    val error: String? = null,
)
