package dev.zalroza.cyvinor.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.overlay.OverlayImageManager
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.platform.LoginItemManager
import dev.zalroza.cyvinor.platform.ScreenLocker
import dev.zalroza.cyvinor.platform.SoundPlayer
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.timer.PomodoroTimer
import dev.zalroza.cyvinor.update.UpdateChecker
import dev.zalroza.cyvinor.update.Updater

@Composable
fun SettingsScreen(
    timer: PomodoroTimer,
    screenLocker: ScreenLocker,
    soundPlayer: SoundPlayer,
    loginItemManager: LoginItemManager,
    licenseManager: LicenseManager,
    authManager: AuthManager,
    pricingRepository: PricingRepository,
    overlayImageManager: OverlayImageManager,
    updateChecker: UpdateChecker,
    updater: Updater,
    isPremium: Boolean,
    onBack: () -> Unit,
    onPreviewOverlay: (OverlaySlot) -> Unit,
    onCustomizeOverlay: (OverlaySlot) -> Unit,
    onOpenPremium: (() -> Unit)?,
    onOpenManageSubscription: (() -> Unit)?,
) {
    TextButton(onClick = onBack) { Text("Back") }
}
