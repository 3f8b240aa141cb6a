/*
 * Serializable holder for a single required url string, mapped by kotlinx.serialization.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable internal data class PortalResponse(val url: String)
