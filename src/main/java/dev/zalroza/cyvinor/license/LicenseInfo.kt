package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a license on this device.
 */
@Serializable
data class LicenseInfo(
    val licenseKey: String,
    val token: String,
    val plan: Plan,
    val email: String,
    val expiresAt: Long,
    val lastRefreshAt: Long,
    val currentPeriodEnd: Long? = null,
    val trialEnd: Long? = null,
    val cancelAtPeriodEnd: Boolean = false,
)
