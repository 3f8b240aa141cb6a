package dev.zalroza.cyvinor.license

/**
 * Platform Google sign-in flow. [signIn] yields the resulting token, or
 * `null` when sign-in did not complete.
 */
public interface GoogleAuthFlow {
    /**
     * Suspends until the flow ends; null means no token was obtained, whatever the cause.
     */
    public suspend fun signIn(): String?

    public fun isSupported(): Boolean

    /**
     * Reports a status to the still-open sign-in page. Best effort;
     * implementations without a live browser tab keep the default no-op.
     *
     * @param reason One of the status keys the polling page understands.
     */
    public fun publishCallbackStatus(reason: String) {}
}
