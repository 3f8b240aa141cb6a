/*
 * Runs UpdateChecker and Updater against a JDK HttpServer on a free loopback port. Tests set its
 * manifest text and status, and /pkg.deb serves fixed bytes. check() runs one check as installed
 * 1.0.12 on linux and returns the first state past Idle and Checking. download() runs one download
 * with a given hash and returns the final install state.
 */
package dev.zalroza.cyvinor.update

import com.sun.net.httpserver.HttpServer
import dev.zalroza.cyvinor.license.createLicenseHttpClient
import dev.zalroza.cyvinor.platform.createSettingsStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The update check and the Linux download against a local server holding a manifest and a package. */
class UpdateTest {
    private var manifest = ""
    private var manifestStatus = 200
    private val pkg = "stand-in package bytes".toByteArray()
    /**
     * Port 0 lets the system pick a free port; every path gets the JSON content type, and unknown
     * paths get 404.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = when (ex.requestURI.path) {
                "/version.json" -> manifestStatus to manifest.toByteArray()
                "/pkg.deb" -> 200 to pkg
                else -> 404 to ByteArray(0)
            }
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, which the empty 404 needs;
            // otherwise the exact size is declared.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val http = createLicenseHttpClient()

    @AfterTest
    fun stop() {
        server.stop(0)
        http.close()
    }

    private fun check(version: String, platform: String = "linux", status: Int = 200): UpdateState = runBlocking {
        manifest = """{"version":"$version","downloads":{"$platform":"$base/pkg.deb"},"sha256s":{"$platform":"abc"}}"""
        manifestStatus = status
        val checker = UpdateChecker(http, this, "1.0.12", "linux", "$base/version.json")
        checker.check()
        // Skipping Idle and Checking leaves the outcome: Available, UpToDate or Error.
        checker.state.first { it !is UpdateState.Idle && it !is UpdateState.Checking }
    }

    @Test
    fun `the check offers only a newer version that has a download for this platform`() {
        assertEquals(UpdateState.Available("1.0.12", "1.0.13", "$base/pkg.deb", "abc", null), check("1.0.13"))
        assertEquals(UpdateState.UpToDate("1.0.12"), check("1.0.12"))
        assertEquals(UpdateState.UpToDate("1.0.12"), check("1.0.9"))
        assertEquals(UpdateState.UpToDate("1.0.12"), check("1.0.13", platform = "windows"))
        assertEquals(UpdateState.Error("status_500"), check("1.0.13", status = 500))
    }

    @Test
    fun `a second check while the first is in flight replaces it without an error`() = runBlocking {
        // Unlike check()'s manifest, this one has no sha256s.
        manifest = """{"version":"1.0.13","downloads":{"linux":"$base/pkg.deb"}}"""
        val checker = UpdateChecker(http, this, "1.0.12", "linux", "$base/version.json")
        val seen = mutableListOf<UpdateState>()
        // On an unconfined dispatcher the watcher records every state as it is set, so even a
        // brief Error between the two checks would be caught.
        val watch = launch(Dispatchers.Unconfined) { checker.state.collect { seen += it } }
        checker.check()
        checker.state.first { it is UpdateState.Checking }
        checker.check()
        checker.state.first { it is UpdateState.Available }
        watch.cancel()
        assertEquals(emptyList(), seen.filterIsInstance<UpdateState.Error>())
    }

    @Test
    fun `versions compare by number, without the pre-release suffix, missing parts counting as 0`() {
        // The suffix is dropped, so beta equals release; 1.10 beats 1.9 because parts compare as
        // numbers, not text.
        assertEquals(0, compareVersions("1.3.0-beta.1", "1.3.0"))
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertTrue(compareVersions("1.10", "1.9") > 0)
        assertTrue(compareVersions("1.9", "1.10") < 0)
    }

    private fun download(path: String, sha256: String?): UpdateInstallState = runBlocking {
        val updater = Updater(http, createSettingsStore())
        updater.downloadAndVerify("$base$path", "9.9.9", sha256)
        updater.state.value
    }

    private fun failure(state: UpdateInstallState) = (state as UpdateInstallState.Failed).reason

    @Test
    fun `the linux package is staged only when its sha256 matches the manifest`() {
        val staged = File(System.getenv("XDG_CACHE_HOME"), "cyvinor/updates/cyvinor-9.9.9.deb")
        // The hash is 64 uppercase hex digits. A wrong hash of the same length fails, and so does
        // a null hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(pkg).joinToString("") { "%02X".format(it) }

        assertEquals(UpdateInstallState.ReadyToInstall("9.9.9"), download("/pkg.deb", hash))
        assertContentEquals(pkg, staged.readBytes())

        // The mismatch also removes the file staged by the previous, successful download.
        assertEquals(FailureReason.SIGNATURE_VERIFICATION_FAILED, failure(download("/pkg.deb", "0".repeat(64))))
        assertFalse(staged.exists())
        assertEquals(FailureReason.SIGNATURE_VERIFICATION_FAILED, failure(download("/pkg.deb", null)))
        // A 404 fails as a download error even with the right hash.
        assertEquals(FailureReason.DOWNLOAD_FAILED, failure(download("/missing.deb", hash)))
    }
}
