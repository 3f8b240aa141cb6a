package dev.zalroza.cyvinor.update

/**
 * Failure reason for the desktop update installer.
 */
enum class FailureReason {
    UNSUPPORTED_PLATFORM,

    DOWNLOAD_FAILED,

    SIGNATURE_VERIFICATION_FAILED,

    SPAWN_FAILED,
}
