package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.zalroza.cyvinor.license.ActivationResult
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.AuthState
import dev.zalroza.cyvinor.license.LicenseCheckResult
import dev.zalroza.cyvinor.license.LicenseManager

/** Checks the key, asks for sign-in if needed, then activates. */
internal suspend fun activateWithCheck(
    licenseManager: LicenseManager,
    onShowAuthFormChange: (Boolean) -> Unit,
    authManager: AuthManager,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    emailUnverified: MutableState<Boolean>,
    resendStatus: MutableState<String?>,
    keyInput: MutableState<String>,
    authState: State<AuthState>,
) {
    busy.value = true
    status.value = null
    emailUnverified.value = false
    resendStatus.value = null
    // The key check runs before the sign-in test, so an invalid key is reported even when nobody
    // is signed in.
    val check = licenseManager.check(keyInput.value)
    if (check is LicenseCheckResult.Invalid) {
        status.value = friendlyError(check.reason)
        busy.value = false
        return
    }
    // Key is valid. If nobody is signed in yet, show the auth form
    // instead of failing.
    if (authState.value !is AuthState.SignedIn) {
        onShowAuthFormChange(true)
        busy.value = false
        return
    }
    val result = licenseManager.activate(keyInput.value)
    // Cleared before the outcome is handled, so it is already false while deactivate and sign-out
    // run.
    busy.value = false
    if (result is ActivationResult.Failure) {
        status.value = friendlyError(result.reason)
        // Unlike activateLicenseKey, no failure here changes the auth form's visibility.
        emailUnverified.value = result.reason == "email_not_verified"
    } else {
        authManager.publishGoogleCallbackStatus("activated")
        keyInput.value = ""
        // Returning here skips the refusal handling below, which only failures reach.
        return
    }
    // Publish the refusal reason. A key claimed by a different account
    // drops this seat and signs out.
    authManager.publishGoogleCallbackStatus(result.reason)
    if (result.reason == "claimed_by_another_account") {
        licenseManager.deactivate()
        authManager.signOut()
    }
}
