/*
 * Renders a full-screen launcher with a colored background, an optional image, optional top and
 * bottom outlined captions, and a centered cluster made of a round start button, its label and an
 * optional dismiss button. LoginLauncherScreen measures its box once and turns every signed offset
 * fraction into pixels by multiplying it by half the width or height. Image offsets are applied as
 * pixel translations in a graphics layer. Text and cluster offsets are converted to Dp through
 * asDp before being passed to Modifier.offset. MemeText gives each caption its outline by drawing
 * the text twice in one box.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.begin_focus
import cyvinor.composeapp.generated.resources.dismiss

/**
 * Used only when backgroundColor is null; its alpha is then replaced by backgroundColorAlpha like
 * any other color.
 */
private val DEFAULT_BACKGROUND = Color.Black

/**
 * Launcher screen with a start button, an optional dismiss button and
 * optional top/bottom texts over an optional image.
 *
 * Each X/Y offset is a SIGNED FRACTION of half the screen width/height.
 */
@Composable
fun LoginLauncherScreen(
    image: ImageBitmap?,
    backgroundColor: Color?,
    textTop: String,
    textBottom: String,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
    bottomInset: Dp = 0.dp,
    showDismiss: Boolean = true,
    backgroundColorAlpha: Float = 1f,
    imageAlpha: Float = 1f,
    imageOffsetX: Float = 0f,
    imageOffsetY: Float = 0f,
    imageScale: Float = 1f,
    textTopOffsetX: Float = 0f,
    textTopOffsetY: Float = 0f,
    textBottomOffsetX: Float = 0f,
    textBottomOffsetY: Float = 0f,
    centerOffsetX: Float = 0f,
    centerOffsetY: Float = 0f,
    textTopColor: Color = Color.White,
    textTopFontSize: TextUnit = 56.sp,
    textTopFontFamily: FontFamily = FontFamily.Default,
    textBottomColor: Color = Color.White,
    textBottomFontSize: TextUnit = 56.sp,
    textBottomFontFamily: FontFamily = FontFamily.Default,
) {
    // copy replaces the alpha rather than multiplying it, so a half-transparent backgroundColor
    // with the default backgroundColorAlpha of 1f ends up fully opaque.
    val effectiveBg = (backgroundColor ?: DEFAULT_BACKGROUND).copy(alpha = backgroundColorAlpha)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(effectiveBg),
    ) {
        // Constraints are in pixels, so on a 1080 x 1920 px screen the halves are 540 and 960: an
        // X offset of 0.5 moves 270 px right, and a Y offset of -1 moves 960 px up.
        val halfWidthPx = constraints.maxWidth / 2f
        val halfHeightPx = constraints.maxHeight / 2f

        // With no image, only effectiveBg shows behind the column.
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The graphics layer moves and scales the drawn image without changing its
                        // layout bounds, so the column drawn after it is not pushed around.
                        translationX = imageOffsetX * halfWidthPx
                        translationY = imageOffsetY * halfHeightPx
                        // Scaling uses the layer's default origin at the center, so an imageScale
                        // of 2 doubles the fitted image around the screen center.
                        scaleX = imageScale
                        scaleY = imageScale
                    },
                contentScale = ContentScale.Fit,
                alpha = imageAlpha,
            )
        }

        // The extra bottomInset is added to the fixed 24dp bottom padding, which lifts the cluster
        // and the bottom caption by that amount.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 24.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty caption is left out entirely, so spacedBy adds no 20dp gap for it.
            if (textTop.isNotEmpty()) {
                // The offset moves only where the caption is drawn; its slot in the column and the
                // spacing around it stay the same.
                MemeText(
                    text = textTop,
                    color = textTopColor,
                    fontSize = textTopFontSize,
                    fontFamily = textTopFontFamily,
                    modifier = Modifier.offset(
                        (textTopOffsetX * halfWidthPx).asDp(),
                        (textTopOffsetY * halfHeightPx).asDp(),
                    ),
                )
            }
            // Takes the free space between the texts and centers the cluster in it.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Centered cluster: begin button + focus + dismiss grouped together.
                Column(
                    modifier = Modifier.offset(
                        (centerOffsetX * halfWidthPx).asDp(),
                        (centerOffsetY * halfHeightPx).asDp(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content lambda is empty, so the button is a plain 160dp white circle.
                    // Its label is the Text below it rather than inside it.
                    Button(
                        onClick = onStart,
                        shape = CircleShape,
                        modifier = Modifier.size(160.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.92f),
                            contentColor = Color.Black,
                        ),
                    ) {}
                    // The soft black shadow keeps the white label readable over a bright image.
                    Text(
                        text = stringResource(Res.string.begin_focus),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.7f),
                                blurRadius = 8f,
                            ),
                        ),
                    )
                    // When showDismiss is false, the cluster holds only the circle and its label
                    // and stays centered within the weighted box.
                    if (showDismiss) {
                        OutlinedButton(
                            onClick = onDismiss,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color.White,
                            ),
                            border = BorderStroke(1.dp, Color.White),
                        ) {
                            Text(stringResource(Res.string.dismiss))
                        }
                    }
                }
            }
            // Handled the same way as the top caption: an empty string adds neither text nor
            // spacing.
            if (textBottom.isNotEmpty()) {
                MemeText(
                    text = textBottom,
                    color = textBottomColor,
                    fontSize = textBottomFontSize,
                    fontFamily = textBottomFontFamily,
                    modifier = Modifier.offset(
                        (textBottomOffsetX * halfWidthPx).asDp(),
                        (textBottomOffsetY * halfHeightPx).asDp(),
                    ),
                )
            }
        }
    }
}

/** Converts a pixel value to Dp with the current density. */
@Composable
private fun Float.asDp(): Dp = with(LocalDensity.current) { this@asDp.toDp() }

/**
 * Both Text layers share the same base style and box, so their glyphs line up exactly. The outline
 * layer is declared first, which puts it underneath the fill.
 */
@Composable
private fun MemeText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    val base = TextStyle(
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        fontFamily = fontFamily,
        textAlign = TextAlign.Center,
    )
    // Black outline drawn first, filled text on top of it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // A stroke of 12 px is centered on each glyph edge, so about 6 px spreads outside the
        // letters. The fill drawn after it hides the inner half.
        Text(
            text = text,
            style = base.copy(
                color = Color.Black,
                drawStyle = Stroke(width = 12f, join = StrokeJoin.Round),
            ),
        )
        // Drawn second, on top of the stroke, in the caller's color.
        Text(
            text = text,
            style = base.copy(color = color),
        )
    }
}
