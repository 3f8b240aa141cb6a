package dev.zalroza.cyvinor.update

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Hosted version manifest URL. */
const val DEFAULT_MANIFEST_URL = "https://updates.example/apps/tomato-master/version.json"

/**
 * Performs update checks against the hosted version manifest.
 *
 * The checker is one-shot — there's no background scheduler.
 * Triggering a check is the caller's responsibility.
 */
class UpdateChecker(
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    /** Current version of the running app — surfaced in [UpdateState]. */
    val currentVersion: String,
    /** Platform key from [currentPlatformKey]; null disables checks
     *  and leaves [UpdateState.Idle]. */
    private val platformKey: String?,
    /** Hosted manifest URL. */
    private val manifestUrl: String = DEFAULT_MANIFEST_URL,
) {
    /**
     * Starts Idle with the running version. It stays Idle when platformKey is null, because
     * check() then returns before touching the state.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle(currentVersion))
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // In-memory dismissal records. They survive across checks within
    // the app session.
    private val _dismissedPrompts = MutableStateFlow<Set<String>>(emptySet())
    val dismissedPrompts: StateFlow<Set<String>> = _dismissedPrompts.asStateFlow()

    private var inflight: Job? = null

    fun dismissPrompt(version: String) {
        // Set union makes dismissing the same version twice a no-op. Assigning a new set, not
        // mutating one, is what makes the flow emit.
        _dismissedPrompts.value = _dismissedPrompts.value + version
    }

    /**
     * Run an update check. Overlapping calls cancel the previous
     * in-flight call to avoid racing emissions.
     *
     * Failures collapse to [UpdateState.Error]. The checker has no
     * internal retry.
     */
    fun check() {
        if (platformKey == null) return
        // Cancelling the earlier job stops a slow, stale response from overwriting the state set
        // by a newer check.
        inflight?.cancel()
        inflight =
            scope.launch {
                _state.value = UpdateState.Checking
                try {
                    val resp = httpClient.get(manifestUrl)
                    // Any non-2xx status is reported before the body is parsed. For example, 404
                    // becomes "status_404".
                    if (resp.status.value !in 200..299) {
                        _state.value = UpdateState.Error("status_${resp.status.value}")
                        return@launch
                    }
                    val manifest = resp.body<VersionManifest>()
                    val download = manifest.downloads[platformKey]
                    // The comparison is numeric, not lexical. "1.10.0" against "1.9.2" gives 10 -
                    // 9 = 1, so it counts as newer.
                    val newer = compareVersions(manifest.version, currentVersion) > 0
                    _state.value =
                        if (newer && download != null) {
                            UpdateState.Available(
                                currentVersion = currentVersion,
                                newVersion = manifest.version,
                                downloadUrl = download,
                                sha256 = manifest.sha256s[platformKey],
                                releaseNotes = manifest.releaseNotes,
                            )
                        } else {
                            UpdateState.UpToDate(currentVersion)
                        }
                } catch (e: CancellationException) {
                    // A check replaced by a newer one leaves the state to that check.
                    throw e
                } catch (t: Throwable) {
                    _state.value = UpdateState.Error(t.message ?: "unknown")
                }
            }
    }
}

/**
 * Compares two `MAJOR.MINOR.PATCH` (optionally `-PRERELEASE`) strings.
 *
 * The pre-release suffix is ignored: `1.3.0-beta.1` and `1.3.0` compare
 * equal. Numeric components are compared left-to-right; missing ones
 * count as 0 and non-numeric ones are skipped.
 *
 * Negative return = `a` is older. Zero = equal. Positive = `a` is newer.
 */
@Suppress("MagicNumber")
internal fun compareVersions(
    a: String,
    b: String,
): Int {
    // Pre-release stripping happens before the split, so `1.3.0-beta.5`
    // and `1.3.0` both map to `[1, 3, 0]`.
    val aParts = a.substringBefore('-').split('.').mapNotNull { it.toIntOrNull() }
    val bParts = b.substringBefore('-').split('.').mapNotNull { it.toIntOrNull() }
    // Missing components count as 0, so "1.2" and "1.2.0" compare equal.
    val len = maxOf(aParts.size, bParts.size)
    for (i in 0 until len) {
        val av = aParts.getOrElse(i) { 0 }
        val bv = bParts.getOrElse(i) { 0 }
        // This returns the difference, not just -1 or 1. For example, "1.5" against "1.2" gives 3,
        // so callers should test only the sign.
        if (av != bv) return av - bv
    }
    return 0
}
