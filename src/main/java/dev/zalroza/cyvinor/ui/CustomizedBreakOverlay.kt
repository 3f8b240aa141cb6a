/*
 * Adapts a stored OverlayCustomization into BreakOverlay's parameters. Hex colours are parsed,
 * font sizes become sp, font ids map to families through overlayFontFamily, and the image is
 * looked up by filename through the image manager. Phase, remaining time, inset and the skip and
 * password callbacks pass straight through. CustomizedLoginLauncher repeats the same mapping, so a
 * new look field has to be wired in both places.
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
import dev.zalroza.cyvinor.timer.Phase
import kotlin.time.Duration

/** [BreakOverlay] with every look parameter taken from [look]. */
@Composable
fun CustomizedBreakOverlay(
    look: OverlayCustomization,
    imageManager: OverlayImageManager,
    phase: Phase,
    remaining: Duration,
    bottomInset: Dp = 0.dp,
    onSkip: (() -> Unit)? = null,
    passwordCheck: ((String) -> Boolean)? = null,
) {
    // The background colour is passed exactly as parseHexColor returns it, with no fallback,
    // unlike the two text colours below. So an unparsable background hex reaches BreakOverlay as
    // null. Sizes are plain numbers turned into sp; for example, 24 becomes 24.sp.
    BreakOverlay(
        phase = phase,
        remaining = remaining,
        bottomInset = bottomInset,
        image = rememberOverlayImage(imageManager, look.imageFilename),
        backgroundColor = parseHexColor(look.backgroundColorHex),
        textTop = look.textTop,
        textBottom = look.textBottom,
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
        // An invalid stored colour falls back to the overlay's white text.
        textTopColor = parseHexColor(look.textTopColorHex) ?: Color.White,
        textTopFontSize = look.textTopFontSize.sp,
        textTopFontFamily = overlayFontFamily(look.textTopFontFamily),
        textBottomColor = parseHexColor(look.textBottomColorHex) ?: Color.White,
        textBottomFontSize = look.textBottomFontSize.sp,
        textBottomFontFamily = overlayFontFamily(look.textBottomFontFamily),
        onSkip = onSkip,
        passwordCheck = passwordCheck,
    )
}
