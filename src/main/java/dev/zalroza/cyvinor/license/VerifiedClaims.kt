/*
 * Plain immutable holder of license details, compared by value across all fields.
 */
package dev.zalroza.cyvinor.license

data class VerifiedClaims(
    val licenseKey: String,
    val email: String,
    val plan: Plan,
    val expiresAt: Long,
)
