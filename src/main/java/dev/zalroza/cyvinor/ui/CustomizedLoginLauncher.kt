/*
 * Maps a stored OverlayCustomization onto LoginLauncherScreen the way CustomizedBreakOverlay maps
 * it onto BreakOverlay: parsed hex colours, sp font sizes, font families from ids and an image
 * loaded by filename. Start, Dismiss, the bottom inset and whether Dismiss is shown come from the
 * caller, and no timer state is involved.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.overlay.OverlayImageManager
import dev.zalroza.cyvinor.overlay.overlayFontFamily
import dev.zalroza.cyvinor.overlay.parseHexColor
import dev.zalroza.cyvinor.overlay.rememberOverlayImage

/** [LoginLauncherScreen] with every look parameter taken from [look]. */
@Composable
fun CustomizedLoginLauncher(
    look: OverlayCustomization,
    imageManager: OverlayImageManager,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
    bottomInset: Dp = 0.dp,
    showDismiss: Boolean = true,
) {
    // An unparsable text colour falls back to white. The background colour goes through as
    // parseHexColor returns it, null included, and an unknown font id gets FontFamily.Default.
    LoginLauncherScreen(
        image = rememberOverlayImage(imageManager, look.imageFilename),
        backgroundColor = parseHexColor(look.backgroundColorHex),
        textTop = look.textTop,
        textBottom = look.textBottom,
        onStart = onStart,
        onDismiss = onDismiss,
        bottomInset = bottomInset,
        showDismiss = showDismiss,
        backgroundColorAlpha = look.backgroundColorAlpha,
        imageAlpha = look.imageAlpha,
        imageOffsetX = look.imageOffsetX,
        imageOffsetY = look.imageOffsetY,
        imageScale = look.imageScale,
        textTopOffsetX = look.textTopOffsetX,
        textTopOffsetY = look.textTopOffsetY,
        textBottomOffsetX = look.textBottomOffsetX,
        textBottomOffsetY = look.textBottomOffsetY,
        centerOffsetX = look.centerOffsetX,
        centerOffsetY = look.centerOffsetY,
        textTopColor = parseHexColor(look.textTopColorHex) ?: Color.White,
        textTopFontSize = look.textTopFontSize.sp,
        textTopFontFamily = overlayFontFamily(look.textTopFontFamily),
        textBottomColor = parseHexColor(look.textBottomColorHex) ?: Color.White,
        textBottomFontSize = look.textBottomFontSize.sp,
        textBottomFontFamily = overlayFontFamily(look.textBottomFontFamily),
    )
}
