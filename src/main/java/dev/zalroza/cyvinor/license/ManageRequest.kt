/*
 * Serializable request naming an action string, with optional target plan and license key that
 * default to null.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable internal data class ManageRequest(
    val action: String,
    val targetPlan: String? = null,
    val licenseKey: String? = null,
)
