/*
 * Shows a tray context menu as a small undecorated Compose window whose bottom edge sits at a
 * given screen point. The caller passes the items and a point in physical pixels.
 * physicalToLogical converts the point using the scale of the screen that contains it, the window
 * height is estimated from the item counts, and each row is drawn by TrayMenuRow. Clicking an
 * enabled row runs its action and then onDismiss, and losing focus also calls onDismiss through
 * the AWT event queue. A null openAt renders nothing, so the caller shows or hides the menu
 * through that argument.
 */
package dev.zalroza.cyvinor.tray

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import dev.zalroza.cyvinor.ui.theme.AppTheme
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Compose-rendered tray context menu popup.
 *
 * The popup is a small undecorated `Window` placed above the given physical
 * position (converted to logical coordinates) and dismissed when it loses
 * focus.
 */
@Composable
fun ApplicationScope.ComposeTrayMenuPopup(
    items: List<TrayMenuItem>,
    openAt: Point?,
    onDismiss: () -> Unit,
) {
    // Returning before Window is composed means no window exists while openAt is null.
    if (openAt == null) return

    // Keyed on the coordinates, so the screen walk runs again only when the anchor moves, not on
    // every recomposition.
    val (logicalX, logicalY) = remember(openAt.x, openAt.y) {
        physicalToLogical(openAt.x, openAt.y)
    }

    // Estimate the popup height from the items so it can be placed above
    // the anchor point.
    val itemHeight = 32
    val separatorHeight = 9
    val nonSeparatorCount = items.count { it.label != "-" }
    val separatorCount = items.count { it.label == "-" }
    // The extra 16 covers the 4 dp Surface padding and the 4 dp Column padding, top and bottom.
    // For example, four items and one separator give 4*32 + 9 + 16 = 153 dp.
    val popupHeight =
        nonSeparatorCount * itemHeight + separatorCount * separatorHeight + 16
    // Subtracting the full height puts the window's bottom edge at the anchor, so the menu opens
    // upward.
    val popupOffsetY = logicalY - popupHeight

    // The position and size are used only when this state is first created in the composition.
    val state = rememberWindowState(
        position = WindowPosition(logicalX.dp, popupOffsetY.dp),
        size = DpSize(220.dp, popupHeight.dp),
    )

    // The focus listener is registered once, so it reads this holder to reach the latest onDismiss
    // rather than the one captured at registration.
    val onDismissState = rememberUpdatedState(onDismiss)

    Window(
        onCloseRequest = onDismiss,
        state = state,
        title = "CyviNor tray menu",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = true,
    ) {
        remember {
            // Failure to set always-on-top is ignored. The remember block makes this run once per
            // window composition.
            runCatching { window.isAlwaysOnTop = true }
            Unit
        }

        // Dismiss on focus loss (click outside / alt-tab).
        DisposableEffect(Unit) {
            // Because the key is Unit, one listener is added for the window's lifetime, and
            // onDispose removes it when the window leaves the composition.
            val listener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent?) = Unit
                override fun windowLostFocus(e: WindowEvent?) {
                    // Deferred to a later turn of the AWT event queue.
                    EventQueue.invokeLater { onDismissState.value() }
                }
            }
            window.addWindowFocusListener(listener)
            onDispose { window.removeWindowFocusListener(listener) }
        }

        AppTheme {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp,
            ) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // A label of exactly "-" marks a separator, the same test the height estimate
                    // counts by.
                    items.forEach { item ->
                        if (item.label == "-") {
                            androidx.compose.material3.HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        } else {
                            TrayMenuRow(
                                label = item.label,
                                enabled = item.enabled,
                                onClick = remember(item, onDismiss) {
                                    {
                                        item.onClick()
                                        onDismiss()
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one fixed 32 dp row, matching itemHeight above. A disabled row gets no hover tint, ignores
 * clicks and dims its text to 38% alpha.
 */
@Composable
internal fun TrayMenuRow(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Only an enabled, hovered row is tinted. Disabled rows stay transparent even under the
    // pointer.
    val bg = if (!enabled) {
        Color.Transparent
    } else if (isHovered) {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    } else {
        Color.Transparent
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(bg)
            .hoverable(
                interactionSource = interaction,
                enabled = enabled,
            )
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        )
    }
}

/**
 * Converts a physical pixel position to logical (DPI-unscaled) coordinates.
 *
 * Walks the screen devices to find the one whose physical bounds contain the
 * point and converts using that device's scaleX. Falls back to the primary
 * monitor scale if no device matches.
 */
private fun physicalToLogical(physicalX: Int, physicalY: Int): Pair<Int, Int> {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    for (device in env.screenDevices) {
        val gc = device.defaultConfiguration
        val logicalBounds = gc.bounds
        // A zero or negative scale is replaced by 1.0, so the later divisions never use it.
        val scale = gc.defaultTransform.scaleX.takeIf { it > 0 } ?: 1.0
        val physLeft = (logicalBounds.x * scale).toInt()
        val physTop = (logicalBounds.y * scale).toInt()
        val physRight = ((logicalBounds.x + logicalBounds.width) * scale).toInt()
        val physBottom = ((logicalBounds.y + logicalBounds.height) * scale).toInt()
        // until makes the right and bottom edges exclusive, so a point on the border between
        // adjacent screens matches only one of them.
        if (physicalX in physLeft until physRight && physicalY in physTop until physBottom) {
            // The offset into the screen is unscaled, then the screen's logical origin is added.
            // For example, origin x 1920 at scale 1.5 gives physLeft 2880, and physical x 3030
            // maps to 150/1.5 + 1920 = 2020.
            val lx = ((physicalX - physLeft) / scale).toInt() + logicalBounds.x
            val ly = ((physicalY - physTop) / scale).toInt() + logicalBounds.y
            return lx to ly
        }
    }
    val default = env.defaultScreenDevice.defaultConfiguration
    val scale = default.defaultTransform.scaleX.takeIf { it > 0 } ?: 1.0
    // The fallback divides the raw coordinates by the primary scale without subtracting any screen
    // origin.
    return (physicalX / scale).toInt() to (physicalY / scale).toInt()
}
