package dev.zalroza.cyvinor.update

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs

/**
 * Desktop platform key used to pick the update download.
 */
fun currentPlatformKey(): String? =
    when (currentOs) {
        DesktopOs.MacOs -> "macos"
        DesktopOs.Windows -> "windows"
        // Other falls back to the Linux key, so on desktop this never returns null.
        DesktopOs.Linux, DesktopOs.Other -> "linux"
    }
