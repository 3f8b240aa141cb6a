package dev.zalroza.cyvinor.platform

import dev.zalroza.cyvinor.settings.PomodoroSettings
import java.io.File
import kotlinx.serialization.json.Json

/** Stores the [PomodoroSettings] as JSON in a single file; falls back to the defaults on any error. */
internal class DesktopSettingsStore(private val file: File) : SettingsStore {

  /**
   * ignoreUnknownKeys lets files with extra fields still load instead of falling back to defaults.
   */
  private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

  override fun load(): PomodoroSettings = runCatching {
    if (file.exists()) json.decodeFromString(PomodoroSettings.serializer(), file.readText())
    else PomodoroSettings.Default
  }.getOrDefault(PomodoroSettings.Default)

  override fun save(settings: PomodoroSettings) {
    // Write errors are swallowed, so a failed save goes unnoticed.
    runCatching { file.writeText(json.encodeToString(PomodoroSettings.serializer(), settings)) }
  }
}
