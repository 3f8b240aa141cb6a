package dev.zalroza.cyvinor.update

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.SettingsStore
import dev.zalroza.cyvinor.platform.currentOs
import io.ktor.client.HttpClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Download + handle installations of updates.
 *
 * - macOS: download `.pkg` → `pkgutil --check-signature` (Team pin) →
 *   install via `osascript ... with administrator privileges`,
 *   which prompts for admin credentials.
 * - Linux: download `.deb` → verify sha256 against the manifest hash →
 *   install via `pkexec /usr/bin/dpkg -i <file>` with polkit.
 * - Windows: download `.msi` → verify sha256 against the manifest hash →
 *   install via `msiexec /i <file> /qb`.
 */
class Updater(
    private val http: HttpClient,
    private val settingsStore: SettingsStore,
) {

    private val _state = MutableStateFlow<UpdateInstallState>(UpdateInstallState.Idle)
    val state: StateFlow<UpdateInstallState> = _state.asStateFlow()

    /** Last downloaded/verified package, kept around so [installAndRestart] has it. */
    private var stagedPkg: File? = null
    private var stagedVersion: String? = null

    /**
     * Download the package for the current OS, verify it, stage for install.
     * Unsupported platforms end in [UpdateInstallState.Failed].
     */
    suspend fun downloadAndVerify(downloadUrl: String, newVersion: String, sha256: String?) {
        // Cada plataforma tem seu próprio caminho de download + verificação.
        when (currentOs) {
            // The macOS path takes no sha256. Its check is the pkgutil signature and team pin
            // instead.
            DesktopOs.MacOs -> downloadAndVerifyMacOs(downloadUrl, newVersion)
            DesktopOs.Linux -> downloadAndVerifyLinux(downloadUrl, newVersion, sha256)
            DesktopOs.Windows -> downloadAndVerifyWindows(downloadUrl, newVersion, sha256)
            else -> {
                _state.value = UpdateInstallState.Failed(FailureReason.UNSUPPORTED_PLATFORM)
                return
            }
        }
    }

    private suspend fun downloadAndVerifyMacOs(downloadUrl: String, newVersion: String) {
        // Reset prior staging.
        stagedPkg = null
        stagedVersion = null

        // -1f signals indeterminate progress until the first chunk arrives.
        _state.value = UpdateInstallState.Downloading(-1f)
        val destDir = macUpdateCacheDir()
        val destFile = destDir.resolve("cyvinor-$newVersion.pkg")
        destDir.mkdirs()
        // An older file with the same name is removed, so a failure before writing leaves nothing
        // stale under this version's name.
        destFile.delete()

        val downloaded = withContext(Dispatchers.IO) {
            runCatching {
                streamDownload(downloadUrl, destFile)
            }
        }
        val pkg = downloaded.getOrElse { err ->
            destFile.delete()
            _state.value = UpdateInstallState.Failed(FailureReason.DOWNLOAD_FAILED, err.message)
            return
        }

        _state.value = UpdateInstallState.Verifying
        // A non-null result is the failure text. null means the signature passed both checks.
        val verifyResult = withContext(Dispatchers.IO) { verifyPkgSignature(pkg) }
        if (verifyResult != null) {
            // The rejected package is deleted so it cannot be picked up later.
            pkg.delete()
            _state.value = UpdateInstallState.Failed(
                FailureReason.SIGNATURE_VERIFICATION_FAILED,
                verifyResult,
            )
            return
        }

        // A package is staged only after its check passes. installAndRestart trusts staging alone.
        stagedPkg = pkg
        stagedVersion = newVersion
        _state.value = UpdateInstallState.ReadyToInstall(version = newVersion)
    }

    /**
     * Linux/.deb path. Usa `sha256` do manifest pra verificar
     * o arquivo baixado. `null` ou vazio vira Failed.
     */
    private suspend fun downloadAndVerifyLinux(
        downloadUrl: String,
        newVersion: String,
        sha256: String?,
    ) {
        stagedPkg = null
        stagedVersion = null

        // The missing hash is rejected before any download, so nothing is written to disk that
        // could never be verified.
        if (sha256.isNullOrBlank()) {
            _state.value = UpdateInstallState.Failed(
                FailureReason.SIGNATURE_VERIFICATION_FAILED,
                "manifest is missing sha256 for the linux artifact",
            )
            return
        }

        _state.value = UpdateInstallState.Downloading(-1f)
        val destDir = linuxUpdateCacheDir()
        val destFile = destDir.resolve("cyvinor-$newVersion.deb")
        destDir.mkdirs()
        destFile.delete()

        val downloaded = withContext(Dispatchers.IO) {
            runCatching { streamDownload(downloadUrl, destFile) }
        }
        val deb = downloaded.getOrElse { err ->
            destFile.delete()
            _state.value = UpdateInstallState.Failed(FailureReason.DOWNLOAD_FAILED, err.message)
            return
        }

        _state.value = UpdateInstallState.Verifying
        val actual = withContext(Dispatchers.IO) {
            runCatching { sha256OfFile(deb) }.getOrNull()
        }
        // actual is null only when hashing threw. The hex comparison ignores case: sha256OfFile
        // always yields lowercase, and a manifest hash in uppercase still matches.
        if (actual == null || !actual.equals(sha256, ignoreCase = true)) {
            deb.delete()
            _state.value = UpdateInstallState.Failed(
                FailureReason.SIGNATURE_VERIFICATION_FAILED,
                "sha256 mismatch: got ${actual ?: "<hash failed>"}, expected $sha256",
            )
            return
        }

        stagedPkg = deb
        stagedVersion = newVersion
        _state.value = UpdateInstallState.ReadyToInstall(version = newVersion)
    }

    /** Installs the staged package with the current OS's installer. */
    fun installAndRestart() {
        val pkg = stagedPkg
        val version = stagedVersion
        // isFile is rechecked because the cached file may have been removed between staging and
        // install.
        if (pkg == null || !pkg.isFile) {
            _state.value = UpdateInstallState.Failed(FailureReason.UNSUPPORTED_PLATFORM)
            return
        }
        when (currentOs) {
            DesktopOs.MacOs -> installAndRestartMacOs(pkg, version)
            DesktopOs.Linux -> installAndRestartLinux(pkg, version)
            DesktopOs.Windows -> installAndRestartWindows(pkg, version)
            else -> _state.value = UpdateInstallState.Failed(FailureReason.UNSUPPORTED_PLATFORM)
        }
    }

    private fun installAndRestartMacOs(pkg: File, version: String?) {
        _state.value = UpdateInstallState.Installing

        // A null version yields a prompt ending in "v." instead of failing.
        val prompt = "CyviNor wants to install update v${version ?: ""}."

        val process = runCatching {
            // Build the AppleScript argument list explicitly so we never
            // interpolate pkg paths into Kotlin string concat where they
            // might contain AppleScript or shell metacharacters. Each
            // `-e` is its own argv entry, and the paths come in via
            // osascript's `argv` handler — `quoted form of` then
            // produces shell-safe quoting for /usr/sbin/installer.
            val builder = ProcessBuilder(
                "/usr/bin/osascript",
                "-e", "on run argv",
                "-e", "  set pkgPath to item 1 of argv",
                "-e", "  set promptMsg to item 2 of argv",
                "-e", "  do shell script \"/usr/sbin/installer -pkg \" & " +
                    "quoted form of pkgPath & \" -target /\" " +
                    "with administrator privileges with prompt promptMsg",
                "-e", "end run",
                "--",
                pkg.absolutePath,
                prompt,
            )
            // Drop stderr/stdout — pipes that aren't drained can fill up
            // and block osascript mid-write.
            builder
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
        }.getOrNull()

        if (process == null) {
            _state.value = UpdateInstallState.Failed(FailureReason.SPAWN_FAILED)
            return
        }

        // onExit fires on another thread after the installer ends. A zero exit leaves the state at
        // Installing. A non-zero exit reverts only while the state is still Installing, so a
        // reset() or new download made meanwhile is not overwritten.
        process.onExit().thenAccept { proc ->
            if (proc.exitValue() != 0) {
                // Anything other than 0 means cancel/fail — go back so the
                // user can retry.
                if (_state.value is UpdateInstallState.Installing) {
                    // A null version cannot rebuild ReadyToInstall, so it falls back to Idle. The
                    // staged file is kept either way.
                    _state.value = if (version != null) {
                        UpdateInstallState.ReadyToInstall(version = version)
                    } else {
                        UpdateInstallState.Idle
                    }
                }
            }
        }
    }

    /**
     * Instala via `pkexec /usr/bin/dpkg -i <deb>` (polkit pede a
     * autenticação).
     */
    private fun installAndRestartLinux(pkg: File, version: String?) {
        _state.value = UpdateInstallState.Installing

        val process = runCatching {
            // pkexec spawna o comando com root via polkit.
            ProcessBuilder(
                "pkexec",
                "/usr/bin/dpkg",
                "-i",
                pkg.absolutePath,
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
        }.getOrNull()

        if (process == null) {
            _state.value = UpdateInstallState.Failed(FailureReason.SPAWN_FAILED)
            return
        }

        process.onExit().thenAccept { proc ->
            if (proc.exitValue() != 0) {
                // Usuário cancelou polkit prompt OU dpkg falhou. Volta pro
                // ReadyToInstall pra tentar de novo se quiser.
                if (_state.value is UpdateInstallState.Installing) {
                    _state.value = if (version != null) {
                        UpdateInstallState.ReadyToInstall(version = version)
                    } else {
                        UpdateInstallState.Idle
                    }
                }
            }
        }
    }

    fun reset() {
        // reset deletes the staged file from the cache, so a later install requires a fresh
        // download.
        stagedPkg?.delete()
        stagedPkg = null
        stagedVersion = null
        _state.value = UpdateInstallState.Idle
    }

    // --- helpers ---------------------------------------------------------

    /** Streams [url] to [target], updating [state] with fractional progress. */
    private fun streamDownload(url: String, target: File): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is 30 s. The read timeout is 60 s of silence per read, not a cap
            // on the whole download.
            connectTimeout = 30_000
            readTimeout = 60_000
            // HttpURLConnection follows redirects only within the same protocol. An http↔https hop
            // ends as a 3xx and fails the check below.
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            // A non-2xx response throws before the file is opened. The caller's runCatching turns
            // this into DOWNLOAD_FAILED and deletes the target.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code from $url")
            }
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream. A 0 is also treated as the end.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Progress is a fraction of Content-Length. For example, 32768 of 131072
                        // bytes gives 0.25. When the length is unknown it is -1 and progress stays
                        // -1f (indeterminate). coerceIn caps it at 1 if the server sends more than
                        // it declared.
                        val progress = if (total > 0) {
                            (written.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                        } else {
                            -1f
                        }
                        _state.value = UpdateInstallState.Downloading(progress)
                    }
                }
            }
            return target
        } finally {
            conn.disconnect()
        }
    }

    private fun macUpdateCacheDir(): File {
        val home = System.getProperty("user.home")
        return File(home, "Library/Caches/CyviNor/updates")
    }

    /**
     * Onde guardar o `.deb` baixado antes de chamar `dpkg -i`.
     * Convenção XDG: `$XDG_CACHE_HOME/cyvinor/updates` com fallback
     * pra `~/.cache/cyvinor/updates`.
     */
    private fun linuxUpdateCacheDir(): File {
        // XDG_CACHE_HOME wins when set. Otherwise the cache defaults to ~/.cache.
        val xdg = System.getenv("XDG_CACHE_HOME")
            ?: "${System.getProperty("user.home")}/.cache"
        return File(xdg, "cyvinor/updates")
    }

    private fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes exactly two lowercase hex digits, and negative bytes print unsigned.
        // For example, 0x0a gives "0a" and -1 gives "ff", so a 32-byte digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs `pkgutil --check-signature <pkg>` and asserts:
     *  - exit code 0
     *  - team identifier == the pinned team id
     *
     * Returns null on pass, or a human-readable failure string.
     */
    private fun verifyPkgSignature(pkg: File): String? {
        val checkResult = runProc("/usr/sbin/pkgutil", "--check-signature", pkg.absolutePath)
        if (checkResult.exit != 0) {
            // combined includes stderr, so pkgutil's own error text reaches the failure message.
            return "pkgutil --check-signature failed: ${checkResult.combined.trim()}"
        }
        // Parse out the leaf cert's Team Identifier. pkgutil prints:
        //   "Developer ID Installer: <name> (<TEAMID>)"
        // Match the parenthesized 10-char identifier after
        // "Developer ID Installer:".
        val regex = Regex("""Developer ID Installer:.*?\(([A-Z0-9]{10})\)""")
        // Only stdout is searched. The lazy .*? takes the first parenthesized 10-character
        // uppercase/digit group after the label on that line.
        val match = regex.find(checkResult.stdout)
            ?: return "couldn't parse Developer ID Installer line from pkgutil output"
        val team = match.groupValues[1]
        // The team id must match the pinned value exactly, including case.
        if (team != "FBYB9M9F35") {
            return "team id mismatch: got '$team', expected 'FBYB9M9F35'"
        }
        return null
    }

    private data class ProcResult(val exit: Int, val stdout: String, val combined: String)

    /**
     * Download + sha256 verify pra `.msi` Windows.
     *
     * Mesmo padrão que Linux: manifest carrega o sha256 do artifact.
     * A assinatura Authenticode do MSI não é validada aqui.
     */
    private suspend fun downloadAndVerifyWindows(
        downloadUrl: String,
        newVersion: String,
        sha256: String?,
    ) {
        stagedPkg = null
        stagedVersion = null

        if (sha256.isNullOrBlank()) {
            _state.value = UpdateInstallState.Failed(
                FailureReason.SIGNATURE_VERIFICATION_FAILED,
                "manifest is missing sha256 for the windows artifact",
            )
            return
        }

        _state.value = UpdateInstallState.Downloading(-1f)
        val destDir = windowsUpdateCacheDir()
        val destFile = destDir.resolve("cyvinor-$newVersion.msi")
        destDir.mkdirs()
        destFile.delete()

        val downloaded = withContext(Dispatchers.IO) {
            runCatching { streamDownload(downloadUrl, destFile) }
        }
        val msi = downloaded.getOrElse { err ->
            destFile.delete()
            _state.value = UpdateInstallState.Failed(FailureReason.DOWNLOAD_FAILED, err.message)
            return
        }

        _state.value = UpdateInstallState.Verifying
        val actual = withContext(Dispatchers.IO) {
            runCatching { sha256OfFile(msi) }.getOrNull()
        }
        if (actual == null || !actual.equals(sha256, ignoreCase = true)) {
            msi.delete()
            _state.value = UpdateInstallState.Failed(
                FailureReason.SIGNATURE_VERIFICATION_FAILED,
                "sha256 mismatch: got ${actual ?: "<hash failed>"}, expected $sha256",
            )
            return
        }

        stagedPkg = msi
        stagedVersion = newVersion
        _state.value = UpdateInstallState.ReadyToInstall(version = newVersion)
    }

    /**
     * Instala via `msiexec /i <msi> /qb`. `/qb` = "Basic UI" — uma
     * janela de progresso simples.
     */
    private fun installAndRestartWindows(msi: File, version: String?) {
        _state.value = UpdateInstallState.Installing

        val process = runCatching {
            ProcessBuilder(
                "msiexec",
                "/i",
                msi.absolutePath,
                "/qb",
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(File("NUL")))
                .start()
        }.getOrNull()

        if (process == null) {
            _state.value = UpdateInstallState.Failed(FailureReason.SPAWN_FAILED)
            return
        }

        process.onExit().thenAccept { proc ->
            if (proc.exitValue() != 0) {
                // msiexec falhou ou foi cancelado. Voltamos pra
                // ReadyToInstall pra tentar de novo.
                if (_state.value is UpdateInstallState.Installing) {
                    _state.value = if (version != null) {
                        UpdateInstallState.ReadyToInstall(version = version)
                    } else {
                        UpdateInstallState.Idle
                    }
                }
            }
        }
    }

    /**
     * Cache dir convention pra Windows: `%LOCALAPPDATA%\TomatoMaster\updates`.
     * Fallback se env var ausente: `~/AppData/Local`.
     */
    private fun windowsUpdateCacheDir(): File {
        val localAppData = System.getenv("LOCALAPPDATA")
            ?: "${System.getProperty("user.home")}\\AppData\\Local"
        // The backslash separator keeps the child path in Windows form. LOCALAPPDATA is preferred,
        // with the home directory as fallback.
        return File(localAppData, "CyviNor\\updates")
    }

    private fun runProc(vararg args: String): ProcResult {
        val p = ProcessBuilder(*args).redirectErrorStream(false).start()
        val out = p.inputStream.bufferedReader().readText()
        val err = p.errorStream.bufferedReader().readText()
        val code = p.waitFor()
        // combined is all of stdout followed by all of stderr, not interleaved in output order.
        return ProcResult(code, out, out + err)
    }
}
