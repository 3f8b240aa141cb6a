/*
 * Login item manager with a fixed Unavailable state carrying the given reason; setEnabled changes
 * nothing and returns NotApplicable.
 */
package dev.zalroza.cyvinor.platform

internal class UnsupportedLoginItemManager(private val reason: String) : LoginItemManager {
    override val availability: LoginItemAvailability = LoginItemAvailability.Unavailable(reason)

    override fun setEnabled(enabled: Boolean): LoginItemResult = LoginItemResult.NotApplicable
}
