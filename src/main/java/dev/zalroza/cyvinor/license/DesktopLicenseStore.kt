package dev.zalroza.cyvinor.license

import java.io.File
import kotlinx.serialization.json.Json

class DesktopLicenseStore(private val file: File) : LicenseStore {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * Any read or decode error yields null, the same as a missing file.
     */
    override fun load(): LicenseInfo? = runCatching {
        if (file.exists()) json.decodeFromString(
            LicenseInfo.serializer(),
            file.readText() // okio-allow: desktop persistence; small local file, not a composable
        ) else null
    }.getOrNull()

    /**
     * Write errors are swallowed, and the file keeps its default permissions.
     */
    override fun save(info: LicenseInfo) {
        runCatching {
            file.writeText(json.encodeToString(LicenseInfo.serializer(), info)) // okio-allow: desktop persistence — small local file
        }
    }

    override fun clear() {
        runCatching { file.delete() }
    }
}
