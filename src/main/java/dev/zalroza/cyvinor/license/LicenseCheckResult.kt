/*
 * Outcomes of a non-binding key check: claimable, already claimed, or invalid with a reason.
 */
package dev.zalroza.cyvinor.license

sealed interface LicenseCheckResult {
    data class Claimed(private val plan: Plan) : LicenseCheckResult
    data class Claimable(private val plan: Plan) : LicenseCheckResult
    data class Invalid(val reason: String) : LicenseCheckResult
}
