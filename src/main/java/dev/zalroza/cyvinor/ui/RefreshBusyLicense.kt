/*
 * Calls refreshIfNeeded(true) with the busy flag raised, and the finally block lowers the flag
 * even if the call throws.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState

import dev.zalroza.cyvinor.license.LicenseManager

internal suspend fun refreshBusyLicense(licenseManager: LicenseManager, busy: MutableState<Boolean>) {
    busy.value = true
    try {
        licenseManager.refreshIfNeeded(true)
    } finally {
        busy.value = false
    }
}
