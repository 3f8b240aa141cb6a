/*
 * Activates the key in keyInput, first clearing the shared status, unverified-email and resend
 * state. It then maps a failure reason onto status, the unverified flag and auth-form visibility.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import dev.zalroza.cyvinor.license.ActivationResult
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.LicenseManager

/** Activates the entered key directly, without a prior check, and
 *  publishes the outcome. */
internal suspend fun activateLicenseKey(
    licenseManager: LicenseManager,
    authManager: AuthManager,
    onShowAuthFormChange: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    emailUnverified: MutableState<Boolean>,
    resendStatus: MutableState<String?>,
    keyInput: MutableState<String>,
) {
    // Resetting before the call keeps a stale message from an earlier attempt from showing next to
    // the new result.
    busy.value = true
    status.value = null
    emailUnverified.value = false
    resendStatus.value = null
    val result = licenseManager.activate(keyInput.value)
    busy.value = false
    if (result is ActivationResult.Failure) {
        authManager.publishGoogleCallbackStatus(result.reason)
        status.value = friendlyError(result.reason)
        // Only this reason raises the unverified flag; other failures leave it false.
        if (result.reason == "email_not_verified") {
            emailUnverified.value = true
            onShowAuthFormChange(false)
        }
        if (result.reason == "claimed_by_another_account") {
            // Key belongs to another account: drop the seat and the session.
            licenseManager.deactivate()
            authManager.signOut()
            onShowAuthFormChange(false)
        }
    } else {
        authManager.publishGoogleCallbackStatus("activated")
        // The input is cleared only on success, so after any failure the key stays entered for a
        // retry.
        keyInput.value = ""
    }
}
