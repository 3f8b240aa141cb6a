/*
 * Holds the user's timer settings as one immutable value. It covers durations in minutes, session
 * counts, password gates, sounds, overlay looks and telemetry consent. Every field has a default,
 * so kotlinx.serialization can decode a stored record that lacks some fields.
 */
package dev.zalroza.cyvinor.settings

import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.sound.SoundId
import kotlinx.serialization.Serializable

/**
 * All properties are vals, so an edited setting means a new instance, usually made with copy.
 */
@Serializable
data class PomodoroSettings(
    val workMinutes: Int = 25,
    val shortBreakMinutes: Int = 5,
    val longBreakMinutes: Int = 15,
    val sessionsBeforeLongBreak: Int = 4,
    val totalSessions: Int = 4,
    val lockOnBreak: Boolean = true,
    val allowSkipBreak: Boolean = true,
    val skipPassword: String = "",
    val requirePasswordToPause: Boolean = false,
    val requirePasswordToAdvance: Boolean = false,
    val requirePasswordToReset: Boolean = false,
    val protectSettingsWithPassword: Boolean = false,
    val focusSound: SoundId = SoundId.Ding,
    val breakSound: SoundId = SoundId.Chime,
    val launcherOverlayEnabled: Boolean = false,
    val hideLauncherDismiss: Boolean = false,
    val showTimerInTray: Boolean = true,
    val launcherOverlay: OverlayCustomization = OverlayCustomization(),
    val breakOverlay: OverlayCustomization = OverlayCustomization(),
    val telemetryConsent: TelemetryConsent = TelemetryConsent.Pending,
    val telemetryAnonymousId: String = "",
) {
    companion object {
        /**
         * Built once from the constructor defaults; data class equality makes it equal to any
         * fresh PomodoroSettings().
         */
        val Default = PomodoroSettings()
    }
}
