/*
 * Activates the typed key through the license manager, holding the busy flag up while the suspend
 * call runs.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import dev.zalroza.cyvinor.license.ActivationResult
import dev.zalroza.cyvinor.license.LicenseManager

suspend fun activateKey(
    licenseManager: LicenseManager,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    keyInput: MutableState<String>,
) {
    busy.value = true
    // Clear any earlier message so only this attempt's outcome shows.
    status.value = null
    val result = licenseManager.activate(keyInput.value)
    // Busy drops before branching, so both failure and success end not busy.
    busy.value = false
    when (result) {
        is ActivationResult.Failure -> status.value = friendlyError(result.reason)
        else -> keyInput.value = ""
    }
}
