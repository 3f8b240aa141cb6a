/*
 * Exposes one drawable resource as an extension property on Res.drawable.
 */
package cyvinor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * Built on first read and reused afterwards, so each access returns the same instance.
 */
private val google_logoLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:google_logo",    setOf(
      ResourceItem(setOf(), "composeResources/cyvinor.composeapp.generated.resources/drawable/google_logo.xml", -1, -1),
    )) }

public val Res.drawable.google_logo: DrawableResource by google_logoLazy
