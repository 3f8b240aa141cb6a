package dev.zalroza.cyvinor.platform

/**
 * createLoginItemManager picks one implementation per desktop OS.
 */
interface LoginItemManager {
    /** Whether the current install can support a reliable "start at login"
     *  entry. */
    val availability: LoginItemAvailability

    fun setEnabled(enabled: Boolean): LoginItemResult
}
