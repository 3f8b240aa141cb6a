package dev.zalroza.cyvinor.platform

import dev.zalroza.cyvinor.settings.PomodoroSettings

/** Persists [PomodoroSettings] across launches. Implementations are platform-specific. */
interface SettingsStore {
    /**
     * save then load must return the same settings across launches.
     */
    fun load(): PomodoroSettings
    fun save(settings: PomodoroSettings)
}
