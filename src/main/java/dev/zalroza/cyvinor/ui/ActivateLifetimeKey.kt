/*
 * Runs one lifetime-key activation and mirrors it into Compose state. Before the suspending call
 * it sets the busy flag and clears earlier error, resend and unverified-email state. Afterwards it
 * either clears the key input and hides the activation UI, or turns the failure reason into a
 * readable message.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState

import dev.zalroza.cyvinor.license.ActivationResult
import dev.zalroza.cyvinor.license.LicenseManager

internal suspend fun activateLifetimeKey(
    licenseManager: LicenseManager,
    activatingLifetimeDelegate: MutableState<Boolean>,
    activationErrorDelegate: MutableState<String?>,
    resendStatusDelegate: MutableState<String?>,
    emailUnverifiedDelegate: MutableState<Boolean>,
    lifetimeKeyInputDelegate: MutableState<String>,
    showLifetimeActivationDelegate: MutableState<Boolean>,
) {
    activatingLifetimeDelegate.value = true
    activationErrorDelegate.value = null
    resendStatusDelegate.value = null
    emailUnverifiedDelegate.value = false
    val result = licenseManager.activate(lifetimeKeyInputDelegate.value)
    activatingLifetimeDelegate.value = false
    // Any result that isn't a Failure counts as success.
    if (result !is ActivationResult.Failure) {
        lifetimeKeyInputDelegate.value = ""
        showLifetimeActivationDelegate.value = false
    } else {
        activationErrorDelegate.value = friendlyError(result.reason)
        // Remember whether activation was rejected because the e-mail isn't verified.
        emailUnverifiedDelegate.value = result.reason == "email_not_verified"
    }
}
