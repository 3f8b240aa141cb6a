/*
 * Serializable wrapper for one required token string, which has no default value.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable internal data class RefreshRequest(val token: String)
