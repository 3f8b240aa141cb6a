package dev.zalroza.cyvinor.update

/**
 * Per-call *installer* state. Distinct from [UpdateState] (which is the
 * check status):
 *
 *   Idle → Downloading → Verifying → ReadyToInstall → Installing
 *
 * Failures from any step land in [Failed] with a [FailureReason].
 */
sealed interface UpdateInstallState {
    data object Idle : UpdateInstallState

    data class Downloading(
        val progress: Float,
    ) : UpdateInstallState

    data object Verifying : UpdateInstallState

    /**
     * version is private, but it still takes part in equals, hashCode and toString. Callers cannot
     * read it directly.
     */
    data class ReadyToInstall(
        private val version: String,
    ) : UpdateInstallState

    data object Installing : UpdateInstallState

    data class Failed(
        val reason: FailureReason,
        val detail: String? = null,
    ) : UpdateInstallState
}
