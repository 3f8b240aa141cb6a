/*
 * Calls the license manager's refreshIfNeeded with true and does nothing else.
 */
package dev.zalroza.cyvinor.ui

import dev.zalroza.cyvinor.license.LicenseManager

private suspend fun refreshLicenseIfNeeded(licenseManager: LicenseManager) {
    licenseManager.refreshIfNeeded(true)
}
