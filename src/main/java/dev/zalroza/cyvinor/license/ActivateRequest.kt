/*
 * Serializable data class holding one licenseKey string for kotlinx.serialization.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable
internal data class ActivateRequest(val licenseKey: String)
