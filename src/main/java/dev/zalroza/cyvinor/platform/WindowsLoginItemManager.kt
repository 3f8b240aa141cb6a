package dev.zalroza.cyvinor.platform

/**
 * Windows login item manager. Available only when running from an installed
 * binary; [setEnabled] reports success without changing any system setting.
 */
internal class WindowsLoginItemManager : LoginItemManager {
    /**
     * Read once at construction; null makes this manager report Unavailable.
     */
    private val appExe: String? = detectedAppExecutable()

    override val availability: LoginItemAvailability =
        if (appExe == null) {
            LoginItemAvailability.Unavailable(
                "Auto-start takes effect once CyviNor is packaged and installed. " +
                    "Run `./gradlew packageDistributionForCurrentOS` to produce an .msi, " +
                    "install it, then re-launch from the installed binary. " +
                    "Your preference is saved in the meantime."
            )
        } else {
            LoginItemAvailability.Available
        }

    /**
     * Returns Success even while availability is Unavailable, for either value of enabled.
     */
    override fun setEnabled(enabled: Boolean): LoginItemResult = LoginItemResult.Success
}
