package dev.zalroza.cyvinor.platform

sealed interface LoginItemResult {
    data object Success : LoginItemResult
    /** Login-item registration doesn't apply here, e.g. auto-start is unavailable. */
    data object NotApplicable : LoginItemResult
    /**
     * On Linux, reason is the thrown message, or "Unknown error" when it is missing.
     */
    data class Failed(val reason: String) : LoginItemResult
}
