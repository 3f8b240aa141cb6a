/*
 * Keeps AuthCredentials as pretty-printed JSON in a single file and catches every read, write,
 * parse and delete failure, so callers see null or a silent no-op.
 */
package dev.zalroza.cyvinor.license

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import java.io.File
import kotlinx.serialization.json.Json

class DesktopAuthStore(private val file: File) : AuthStore {
    /**
     * Unknown keys are ignored, so a file with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    override fun load(): AuthCredentials? = runCatching {
        if (file.exists()) json.decodeFromString(
            AuthCredentials.serializer(),
            file.readText() // okio-allow: desktop credential store — small local read
        ) else null
    }.getOrNull()

    override fun save(creds: AuthCredentials) {
        runCatching {
            file.writeText(json.encodeToString(AuthCredentials.serializer(), creds)) // okio-allow: desktop credential store — small local write
            // On macOS and Linux, access is narrowed to owner-only read and write: permissions are
            // first cleared for everyone, then granted back to the owner.
            if (currentOs == DesktopOs.MacOs || currentOs == DesktopOs.Linux) {
                runCatching { file.setReadable(false, false); file.setReadable(true, true) }
                runCatching { file.setWritable(false, false); file.setWritable(true, true) }
            }
        }
    }

    override fun clear() {
        runCatching { file.delete() }
    }
}
