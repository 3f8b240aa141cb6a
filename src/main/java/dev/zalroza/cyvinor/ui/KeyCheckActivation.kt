/*
 * Checks the typed key first and activates it only if the check passes and the user is signed in;
 * otherwise it asks for the sign-in form. The status is cleared up front, and every exit path sets
 * busy back to false.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.zalroza.cyvinor.license.ActivationResult
import dev.zalroza.cyvinor.license.AuthState
import dev.zalroza.cyvinor.license.LicenseCheckResult
import dev.zalroza.cyvinor.license.LicenseManager

suspend fun checkAndActivateKey(
    licenseManager: LicenseManager,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    keyInput: MutableState<String>,
    authState: State<AuthState>,
    showAuthForm: MutableState<Boolean>,
) {
    busy.value = true
    status.value = null
    // An Invalid result stops here with its reason; every other check result goes on to the
    // sign-in test.
    when (val check = licenseManager.check(keyInput.value)) {
        is LicenseCheckResult.Invalid -> {
            status.value = friendlyError(check.reason)
            busy.value = false
            return
        }
        else -> {
            // A key that passes the check can only be activated once signed in.
            if (authState.value !is AuthState.SignedIn) {
                showAuthForm.value = true
                busy.value = false
                return
            }

            // The key is read again here, so activation uses the field's current text.
            val result = licenseManager.activate(keyInput.value)
            busy.value = false
            when (result) {
                is ActivationResult.Failure -> status.value = friendlyError(result.reason)
                else -> keyInput.value = ""
            }
        }
    }
}
