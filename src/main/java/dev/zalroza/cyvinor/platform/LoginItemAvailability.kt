package dev.zalroza.cyvinor.platform

/**
 * Unavailable.reason holds explanatory text, for example the Linux install hint.
 */
sealed interface LoginItemAvailability {
    data object Available : LoginItemAvailability
    /** The current install can't support "start at login" reliably
     *  (e.g. running from Gradle's dev classpath). */
    data class Unavailable(val reason: String) : LoginItemAvailability
}
