/*
 * Models the license lifecycle as a closed set of states, where only Active and Expired carry the
 * license info.
 */
package dev.zalroza.cyvinor.license

sealed interface LicenseState {
    data object Free : LicenseState
    data object Activating : LicenseState
    data class Active(val info: LicenseInfo) : LicenseState
    data class Expired(val info: LicenseInfo, val reason: ExpiryReason) : LicenseState

    enum class ExpiryReason { TokenExpired, Cancelled, NotFound }
}
