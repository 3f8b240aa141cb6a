package dev.zalroza.cyvinor.tray

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import dev.zalroza.cyvinor.timer.Phase
import dev.zalroza.cyvinor.ui.formatMmSs
import java.awt.Color
import java.awt.Font
import java.awt.Frame
import java.awt.Image
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.time.Duration

private val FOCUS = Color(0x4B, 0xD5, 0x80)
private val BREAK = Color(0xE5, 0x55, 0x55)
private val IDLE = Color(0x9A, 0x9A, 0xA2)

// Per-size tray logos, lazy so the resource is read once when first needed.
private val trayLogo16: BufferedImage? by lazy { loadTrayLogo("/icons/tray_icon_16.png") }
private val trayLogo22: BufferedImage? by lazy { loadTrayLogo("/icons/tray_icon_22.png") }
private val trayLogo32: BufferedImage? by lazy { loadTrayLogo("/icons/tray_icon_32.png") }
private val trayLogo44: BufferedImage? by lazy { loadTrayLogo("/icons/tray_icon_44.png") }

private fun loadTrayLogo(path: String): BufferedImage? =
    runCatching {
        // A missing resource or an unreadable image both give null instead of throwing.
        object {}.javaClass.getResourceAsStream(path)?.use { ImageIO.read(it) }
    }.getOrNull()

/**
 * AWT-based tray controller. Drives the AWT [SystemTray] directly so the
 * rendered logo+timer follow `phase`, `running`, and `remaining`.
 *
 * The right-click menu is a [TrayPopup] attached to a hidden anchor frame,
 * unless [onRequestMenu] is given, in which case the click's screen
 * coordinates are handed to it instead.
 *
 * On Linux this delegates to the AppIndicator tray. Elsewhere it is a no-op
 * when [SystemTray.isSupported] is false.
 */
@Composable
fun AwtTray(
    phase: Phase,
    running: Boolean,
    remaining: Duration,
    showText: Boolean,
    tooltip: String,
    menuItems: List<TrayMenuItem>,
    onPrimaryAction: () -> Unit = {},
    onRequestMenu: ((sx: Int, sy: Int) -> Unit)? = null,
) {
    if (currentOs == DesktopOs.Linux) {
        AppIndicatorTray(phase, running, remaining, showText, tooltip, menuItems)
        return
    }
    if (!SystemTray.isSupported()) return

    // The popup that renders the menu, created once per composition.
    val popup: TrayPopup = remember { AwtTrayPopup() }

    // Hidden, always-on-top anchor frame the popup attaches to.
    val anchor = remember {
        Frame().apply {
            isUndecorated = true
            this.type = Window.Type.UTILITY
            background = Color(0, 0, 0, 0)
            setSize(1, 1)
            setLocation(-1000, -1000) // kept off-screen.
            isAlwaysOnTop = true
            isVisible = true
            popup.attachTo(this)
        }
    }

    val trayIcon = remember {
        // A 1×1 placeholder until the first render effect replaces it; auto-size is off so the
        // multi-resolution image is not rescaled to the slot.
        TrayIcon(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), tooltip).apply {
            isImageAutoSize = false
        }
    }

    DisposableEffect(Unit) {
        // A failed add is only printed; the rest of the composition still runs.
        runCatching { SystemTray.getSystemTray().add(trayIcon) }
            .onFailure { it.printStackTrace() }
        onDispose {
            runCatching { SystemTray.getSystemTray().remove(trayIcon) }
            // The anchor is disposed later on the event thread rather than inside onDispose.
            SwingUtilities.invokeLater { anchor.dispose() }
        }
    }

    // Keyed on whole seconds, not the Duration itself, so the bitmap is redrawn at most once per
    // displayed second rather than on every sub-second change.
    LaunchedEffect(phase, running, remaining.inWholeSeconds, showText) {
        trayIcon.image = renderMultiResolutionTrayImage(phase, running, remaining, showText)
    }

    LaunchedEffect(tooltip) {
        trayIcon.toolTip = tooltip
    }

    LaunchedEffect(menuItems) {
        SwingUtilities.invokeLater { popup.rebuild(menuItems) }
    }

    // Installed once for the composition's lifetime, so the listener keeps the onPrimaryAction and
    // onRequestMenu seen on first composition.
    DisposableEffect(Unit) {
        val listener = object : MouseAdapter() {
            // True when this click's press was the popup trigger and already routed the menu.
            private var routedOnPress = false

            override fun mouseReleased(e: MouseEvent) {
                // Right-click is detected on release by button or popup trigger; mousePressed
                // covers platforms that flag the trigger on press, and then release skips it.
                if (e.button == MouseEvent.BUTTON3 || e.isPopupTrigger) {
                    if (!routedOnPress) routeRightClick(e)
                } else if (e.button == MouseEvent.BUTTON1) {
                    SwingUtilities.invokeLater { onPrimaryAction() }
                }
            }

            override fun mousePressed(e: MouseEvent) {
                routedOnPress = e.isPopupTrigger
                if (routedOnPress) routeRightClick(e)
            }

            private fun routeRightClick(e: MouseEvent) {
                val cb = onRequestMenu
                if (cb != null) {
                    // Screen coordinates are read now and passed by value to the deferred
                    // callback.
                    val sx = e.xOnScreen
                    val sy = e.yOnScreen
                    SwingUtilities.invokeLater { cb(sx, sy) }
                } else {
                    showPopup(e)
                }
            }

            private fun showPopup(e: MouseEvent) {
                SwingUtilities.invokeLater {
                    // Popup offset is the click point relative to the anchor;
                    // falls back to (0, 0) if the anchor location is unavailable.
                    val anchorPt = runCatching { anchor.locationOnScreen }.getOrDefault(java.awt.Point(0, 0))
                    // Offsets are relative to the off-screen anchor; with the anchor at (-1000,
                    // -1000), a click at (1200, 40) gives (2200, 1040).
                    val dx = e.xOnScreen - anchorPt.x
                    val dy = e.yOnScreen - anchorPt.y
                    popup.show(anchor, dx, dy)
                }
            }
        }
        trayIcon.addMouseListener(listener)
        onDispose { trayIcon.removeMouseListener(listener) }
    }
}

/**
 * Build a Java [java.awt.image.MultiResolutionImage] so the OS picks the
 * appropriate pixel size for whatever scale the tray is rendered at:
 *
 * - When [showText] is **off** AND at least two bundled logo sizes loaded, the
 *   tray image is composed purely of `tray_icon_*.png` asset variants — the
 *   OS picks the one whose `getWidth` best matches the tray icon slot. No
 *   manual bitmap rendering, just a pass-through.
 * - Otherwise, we render two pixel sizes based on the OS tray slot (1× and
 *   2×) by drawing the logo asset variants plus, when [showText] is on, the
 *   state-colored timer text.
 */
private fun renderMultiResolutionTrayImage(
    phase: Phase,
    running: Boolean,
    remaining: Duration,
    showText: Boolean,
): Image {
    // Asset-only path: used only when text is off and at least two logos loaded.
    if (!showText) {
        // Logos that failed to load are dropped, so the pass-through path needs two usable sizes.
        val sizes = listOfNotNull(trayLogo16, trayLogo22, trayLogo32, trayLogo44)
        if (sizes.size >= 2) return BaseMultiResolutionImage(*sizes.toTypedArray())
    }

    // If the tray size can't be read, 22 is used, and the result is never below 16; a 24 px slot
    // yields 24 px and 48 px bitmaps.
    val baseHeight = runCatching { SystemTray.getSystemTray().trayIconSize.height }
        .getOrDefault(22)
        .coerceAtLeast(16)
    val img1x = renderTrayBitmap(phase, running, remaining, showText, baseHeight)
    val img2x = renderTrayBitmap(phase, running, remaining, showText, baseHeight * 2)
    return BaseMultiResolutionImage(img1x, img2x)
}

/**
 * Renders a square logo + `MM:SS` text (the logo alone when [showText] is
 * off) into a single BufferedImage at
 * [pxHeight] pixels tall, widened to fit the text alongside the logo. The
 * caller wraps two of these (one at the slot's logical height, one at 2×) in
 * a [java.awt.image.BaseMultiResolutionImage] so the OS picks per-DPI.
 */
private fun renderTrayBitmap(
    phase: Phase,
    running: Boolean,
    remaining: Duration,
    showText: Boolean,
    pxHeight: Int,
): BufferedImage {
    val accent = when {
        // Paused shows the idle colour regardless of phase; only a running Work phase is green.
        !running -> IDLE
        phase == Phase.Work -> FOCUS
        else -> BREAK
    }

    // Measure text to know how wide the image needs to be.
    val text = if (showText) remaining.formatMmSs() else ""
    // For a 22 px height: text 13 px, pad 3, trailing 2, so width = 22 + 3 + text width + 2.
    val textSize = (pxHeight * 0.62).toInt()
    val font = Font("SansSerif", Font.BOLD, textSize)
    // A throwaway 1×1 graphics context gives font metrics before the real width is known.
    val measureG = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
    measureG.font = font
    val textWidth = measureG.fontMetrics.stringWidth(text)
    measureG.dispose()

    val logoSize = pxHeight
    val pad = (pxHeight * 0.18).toInt().coerceAtLeast(2)
    val trailing = (pxHeight * 0.10).toInt().coerceAtLeast(2)
    val totalWidth = logoSize + pad + textWidth + trailing

    val logoBitmap = pickTrayLogo(pxHeight)

    val img = BufferedImage(totalWidth, pxHeight, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

    if (logoBitmap != null) {
        g.drawImage(logoBitmap, 0, 0, logoSize, logoSize, null)
    }

    g.font = font
    val fm = g.fontMetrics
    val textX = logoSize + pad
    // Baseline that centres ascent minus descent vertically in the bitmap.
    val textY = (pxHeight + fm.ascent - fm.descent) / 2
    g.color = accent
    g.drawString(text, textX, textY)
    g.dispose()

    return img
}

/**
 * Picks the bundled logo for [pixelH]: the smallest asset size that is at
 * least [pixelH] (44 above that), falling back to the next size when that
 * asset failed to load.
 */
private fun pickTrayLogo(pixelH: Int): BufferedImage? = when {
    pixelH <= 16 -> trayLogo16 ?: trayLogo22
    pixelH <= 22 -> trayLogo22 ?: trayLogo32
    pixelH <= 32 -> trayLogo32 ?: trayLogo44
    else -> trayLogo44 ?: trayLogo32
}
