package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zalroza.cyvinor.timer.Phase
import org.jetbrains.compose.resources.stringResource
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.action_skip_break
import cyvinor.composeapp.generated.resources.cancel
import cyvinor.composeapp.generated.resources.incorrect_password
import cyvinor.composeapp.generated.resources.ok
import cyvinor.composeapp.generated.resources.password
import kotlin.time.Duration

/** Fallback when no custom background is selected. */
private val DEFAULT_BACKGROUND: Color = Color(0xFF0B0B0F)

/**
 * Full-screen overlay shown during a break phase. Optionally hosts a skip button that opens a
 * password-protected dialog (strict mode).
 *
 * The image layer is offset from normalized space (-1..1) into actual pixels using the measured
 * container dimensions, and scaled by [imageScale]. Each text layer is independently offset
 * by its own normalized pair so the break timer can be nudged separately from the top and bottom
 * messages. [centerOffsetX]/[centerOffsetY] move the whole timer block (status + clock) as a unit.
 *
 * [onSkip] null means the skip button is not rendered. A non-null [passwordCheck] means the button
 * opens a dialog; null means the button calls [onSkip] directly (non-strict, no password).
 */
@Composable
fun BreakOverlay(
    phase: Phase,
    remaining: Duration,
    bottomInset: Dp = 0.dp,
    image: ImageBitmap? = null,
    backgroundColor: Color? = null,
    /** Message shown above the timer. Empty = hidden. */
    textTop: String = "",
    /** Message shown below the timer. Empty = hidden. */
    textBottom: String = "",
    backgroundColorAlpha: Float = 1f,
    imageAlpha: Float = 1f,
    /** Normalized (-1..1) offset applied to the image composable. */
    imageOffsetX: Float = 0f,
    imageOffsetY: Float = 0f,
    /** Scale multiplier applied to the image composable. 1.0 = fill, >1 = zoom in, <1 = zoom out. */
    imageScale: Float = 1f,
    /** Normalized (-1..1) offsets for the optional top message text. */
    textTopOffsetX: Float = 0f,
    textTopOffsetY: Float = 0f,
    /** Normalized (-1..1) offsets for the optional bottom message text. */
    textBottomOffsetX: Float = 0f,
    textBottomOffsetY: Float = 0f,
    /** Normalized (-1..1) offsets that move the entire timer block (status label + clock) as a unit. */
    centerOffsetX: Float = 0f,
    centerOffsetY: Float = 0f,
    /** Color of the top message text. */
    textTopColor: Color = Color.White,
    /** Font size of the top message text. */
    textTopFontSize: TextUnit = 28.sp,
    /** Font family of the top message text. */
    textTopFontFamily: FontFamily = FontFamily.Default,
    /** Color of the bottom message text. */
    textBottomColor: Color = Color.White,
    /** Font size of the bottom message text. */
    textBottomFontSize: TextUnit = 28.sp,
    /** Font family of the bottom message text. */
    textBottomFontFamily: FontFamily = FontFamily.Default,
    /** Callback for the skip button. Null hides the button. */
    onSkip: (() -> Unit)? = null,
    /** Password check. Returns true on match. Null means no password required (non-strict). */
    passwordCheck: ((String) -> Boolean)? = null,
) {
    var showPasswordDialog by remember { mutableStateOf(false) }
    val effectiveBg = (backgroundColor ?: DEFAULT_BACKGROUND).copy(alpha = backgroundColorAlpha)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(effectiveBg),
        contentAlignment = Alignment.Center,
    ) {
        val halfWidthPx = constraints.maxWidth / 2f
        val halfHeightPx = constraints.maxHeight / 2f
        val density = LocalDensity.current

        image?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationX = imageOffsetX * halfWidthPx
                        translationY = imageOffsetY * halfHeightPx
                        scaleX = imageScale
                        scaleY = imageScale
                    },
                contentScale = ContentScale.Crop,
                alpha = imageAlpha,
            )
        }

        // Everything on a single vertical column, spaced evenly and padded above the bottom inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, top = 32.dp, end = 32.dp, bottom = 32.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top text — above the timer block.
            if (textTop.isNotEmpty()) {
                Text(
                    text = textTop,
                    modifier = Modifier.offset(
                        x = with(density) { (textTopOffsetX * halfWidthPx).toDp() },
                        y = with(density) { (textTopOffsetY * halfHeightPx).toDp() },
                    ),
                    color = textTopColor,
                    fontSize = textTopFontSize,
                    fontWeight = FontWeight.Light,
                    fontFamily = textTopFontFamily,
                )
            }

            // Center block: label + timer.
            // Wrapped in a Column with its own offset so status label and clock move as a unit.
            Column(
                modifier = Modifier.offset(
                    x = with(density) { (centerOffsetX * halfWidthPx).toDp() },
                    y = with(density) { (centerOffsetY * halfHeightPx).toDp() },
                ),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = phase.displayName(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = remaining.formatMmSs(),
                    color = Color.White,
                    fontSize = 120.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // Bottom text — follows the timer, separated by the verticalArrangement.
            if (textBottom.isNotEmpty()) {
                Text(
                    text = textBottom,
                    modifier = Modifier.offset(
                        x = with(density) { (textBottomOffsetX * halfWidthPx).toDp() },
                        y = with(density) { (textBottomOffsetY * halfHeightPx).toDp() },
                    ),
                    color = textBottomColor,
                    fontSize = textBottomFontSize,
                    fontFamily = textBottomFontFamily,
                )
            }

            // Skip button — after the bottom text, with extra space above it.
            if (onSkip != null) {
                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    onClick = {
                        if (passwordCheck != null) {
                            showPasswordDialog = true
                        } else {
                            onSkip()
                        }
                    },
                ) {
                    Text(stringResource(Res.string.action_skip_break))
                }
            }
        }
    }

    if (showPasswordDialog && passwordCheck != null && onSkip != null) {
        PasswordDialog(
            onDismiss = { showPasswordDialog = false },
            onSubmit = { entered ->
                if (passwordCheck(entered)) {
                    showPasswordDialog = false
                    onSkip()
                    true
                } else {
                    false
                }
            },
        )
    }
}

@Composable
private fun PasswordDialog(
    onDismiss: () -> Unit,
    onSubmit: (password: String) -> Boolean,
) {
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    val attempt = remember(onSubmit) {
        {
            if (!onSubmit(input)) error = true
            Unit
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.action_skip_break)) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PasswordTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        error = false
                    },
                    label = stringResource(Res.string.password),
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .submitOnEnter(attempt),
                    isError = error,
                )
                if (error) {
                    Text(
                        text = stringResource(Res.string.incorrect_password),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = attempt) { Text(stringResource(Res.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) }
        },
    )
}
