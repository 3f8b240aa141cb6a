package dev.zalroza.cyvinor.platform

import java.io.File
import kotlinx.serialization.json.Json

internal class DesktopTimerStateStore(private val file: File) : TimerStateStore {

    /**
     * Extra keys in the file are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): TimerSnapshot? {
        // A missing file, an unreadable file or malformed JSON all read as no snapshot.
        val loaded = try {
            if (!file.exists()) return null
            json.decodeFromString<TimerSnapshot>(file.readText())
        } catch (_: Throwable) {
            return null
        }

        // Silently reject snapshots from a previous boot session. Wall-clock-based
        // phases would fast-forward by the (large) gap between shutdown and relaunch.
        val now = currentBootTimeEpochSeconds()
        val saved = loaded.bootTimeEpochSeconds
        // Where either boot time is unknown (0), skip only this check and
        // accept the snapshot rather than cancelling resume entirely.
        if (saved != 0L && now != 0L && saved != now) return null
        return loaded
    }

    override fun save(snapshot: TimerSnapshot) {
        try {
            // Stamp the current boot session into the bytes we write.
            val tagged = snapshot.copy(bootTimeEpochSeconds = currentBootTimeEpochSeconds())
            // Any failure here is swallowed, so load keeps seeing whatever file was last written.
            file.writeText(json.encodeToString(TimerSnapshot.serializer(), tagged))
        } catch (_: Throwable) {
            // Persistence is best-effort.
        }
    }
}
