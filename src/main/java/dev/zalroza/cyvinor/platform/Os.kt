package dev.zalroza.cyvinor.platform

/** Detected once per JVM. Cheap; just a System.getProperty lookup. */
val currentOs: DesktopOs by lazy {
    // A missing property becomes an empty name, which matches nothing and maps to Other.
    val name = System.getProperty("os.name")?.lowercase().orEmpty()
    when {
        "win" in name -> DesktopOs.Windows
        "mac" in name || "darwin" in name -> DesktopOs.MacOs
        "nux" in name || "nix" in name || "bsd" in name -> DesktopOs.Linux
        else -> DesktopOs.Other
    }
}
