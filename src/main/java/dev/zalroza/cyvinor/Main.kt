package dev.zalroza.cyvinor

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.license.Plan
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.platform.BreakBlockMode
import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.LoginItemAvailability
import dev.zalroza.cyvinor.platform.ScreenUnlockWatcher
import dev.zalroza.cyvinor.platform.SingleInstanceLock
import dev.zalroza.cyvinor.platform.WindowsService
import dev.zalroza.cyvinor.platform.createLoginItemManager
import dev.zalroza.cyvinor.platform.currentOs
import dev.zalroza.cyvinor.platform.getMacOsLaunchAgentPlistPath
import dev.zalroza.cyvinor.tray.AwtTray
import dev.zalroza.cyvinor.tray.ComposeTrayMenuPopup
import dev.zalroza.cyvinor.tray.TrayMenuItem
import dev.zalroza.cyvinor.platform.supportsTimerInTrayText
import dev.zalroza.cyvinor.ui.PremiumMode
import java.awt.Desktop
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.desktop.AppReopenedEvent
import java.awt.desktop.AppReopenedListener
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.UIManager

// Fraction of the canvas the taskbar icon artwork fills; the rest is transparent padding.
private const val TASKBAR_ICON_SCALE = 0.82

// Loads the bundled app icon for the windows; null if it is missing or unreadable.
private fun loadWindowIcon(): BitmapPainter? =
    runCatching {
        // Any failure, including an image ImageIO can't decode, ends in null through runCatching,
        // and the windows then show no custom icon.
        val stream = object {}.javaClass.getResourceAsStream("/icons/icon_256.png")
        stream?.use {
            BitmapPainter(ImageIO.read(it).toComposeImageBitmap())
        }
    }.getOrNull()

/**
 * Sets the taskbar/dock icon from the bundled PNG, scaled down to [TASKBAR_ICON_SCALE] and
 * centered on a transparent canvas. Does nothing where a taskbar icon isn't supported.
 */
private fun applyAppIconToTaskbar() {
    runCatching {
        // `use` closes the resource stream after decoding. A missing resource returns before any
        // taskbar call.
        val source =
            object {}.javaClass
                .getResourceAsStream("/icons/icon_256.png")
                ?.use { ImageIO.read(it) }
                ?: return@runCatching
        if (!Taskbar.isTaskbarSupported()) return@runCatching
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return@runCatching
        // The width is used for both canvas sides, so a non-square source is drawn squashed into a
        // square.
        val size = source.width
        // Example: a 256 px source gives inner = (256 * 0.82).toInt() = 209, so offset = (256 -
        // 209) / 2 = 23 px on each side.
        val inner = (size * TASKBAR_ICON_SCALE).toInt()
        val offset = (size - inner) / 2
        val padded = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = padded.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.drawImage(source, offset, offset, inner, inner, null)
        g.dispose()
        taskbar.iconImage = padded
    }
}

fun main(args: Array<String>) {
    // The same binary doubles as the Windows service; that path skips all desktop setup.
    if ("--service" in args) {
        // Returning here keeps the service process free of any window, tray or icon setup.
        WindowsService.run()
        return
    }

    // Follow the system light/dark appearance on macOS; set before any AWT window is shown.
    System.setProperty("apple.awt.application.appearance", "system")
    // Linux: AWT would load GTK 2 here, and the AppIndicator tray's GTK 3 in the same process
    // then aborts it, so AWT is pointed at GTK 3 (it falls back where GTK 3 is missing).
    System.setProperty("jdk.gtk.version", "3")
    applyAppIconToTaskbar()

    // On Linux, use the system look and feel for Swing dialogs.
    if (currentOs == DesktopOs.Linux) {
        // If this fails, Swing keeps its default look and feel.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
    }
    // macOS: hand the process over to the user's launch agent; the agent-started copy has
    // CYVINOR_LAUNCHD=1 set and continues into the app.
    if (kickToLaunchdIfNeeded()) return
    // Linux: same idea, handing over to the systemd user service.
    if (kickToSystemdIfNeeded()) return

    // Only one copy of the app may run.
    if (!SingleInstanceLock.acquire()) return

    // `--from-login` — started by the autostart entry; may show the login launcher overlay
    // instead of the main window.
    val launchedAtLogin = "--from-login" in args
    runApplication(launchedAtLogin = launchedAtLogin)
}

/**
 * macOS-only. Skipped when `CYVINOR_LAUNCHD=1`, so the agent-started copy doesn't hand
 * itself over again.
 *
 * Returns `true` if the launch agent was loaded and the caller should exit.
 */
private fun kickToLaunchdIfNeeded(): Boolean {
    if (currentOs != DesktopOs.MacOs) return false
    if (System.getenv("CYVINOR_LAUNCHD") == "1") return false
    val manager = createLoginItemManager()
    // When no login item can be managed, the app runs in this process instead of handing over.
    if (manager.availability !is LoginItemAvailability.Available) return false
    // Make sure the plist exists and is current before loading it.
    manager.setEnabled(true)
    val plist = getMacOsLaunchAgentPlistPath()
    return runCatching {
        // Unload first so the load starts a fresh instance; the unload result is ignored
        // (it fails when the agent isn't loaded).
        val bootout = ProcessBuilder("launchctl", "unload", plist)
            .redirectErrorStream(true)
            .start()
        // The unload's result is not read. Waiting up to 2 seconds only keeps the load from racing
        // an unload that is still in progress.
        bootout.waitFor(2, TimeUnit.SECONDS)

        val bootstrap = ProcessBuilder("launchctl", "load", plist)
            .redirectErrorStream(true)
            .start()
        // waitFor returns false on timeout, and the && then skips exitValue(), which would throw
        // while the process is still running. Any exception also ends in false, so the app starts
        // in-process instead.
        bootstrap.waitFor(2, TimeUnit.SECONDS) && bootstrap.exitValue() == 0
    }.getOrDefault(false)
}

/**
 * Linux analogue of [kickToLaunchdIfNeeded]: starts the `cyvinor.service` systemd user
 * unit. Skipped when `CYVINOR_SYSTEMD=1`.
 *
 * Returns `true` when systemd accepted the start and the caller should exit; otherwise the
 * caller continues in-process.
 */
private fun kickToSystemdIfNeeded(): Boolean {
    if (currentOs != DesktopOs.Linux) return false
    if (System.getenv("CYVINOR_SYSTEMD") == "1") return false
    val manager = createLoginItemManager()
    if (manager.availability !is LoginItemAvailability.Available) return false
    // Make sure the unit on disk is current.
    manager.setEnabled(true)
    val name = "cyvinor.service"
    return runCatching {
        val systemctl = ProcessBuilder("systemctl", "--user", "start", name)
            .redirectErrorStream(true)
            .start()
        // Same timeout guard as the launchctl load, with 3 seconds; a slow or failing systemctl
        // leaves the caller running the app itself.
        systemctl.waitFor(3, TimeUnit.SECONDS) && systemctl.exitValue() == 0
    }.getOrDefault(false)
}

private fun runApplication(launchedAtLogin: Boolean) {
    application {
        val pomodoro = rememberPomodoroApp()
        val windowIcon = remember { loadWindowIcon() }
        // Only the first composition's value matters, because it is read solely inside the
        // remember of showLauncher.
        val alreadyRunningOnLaunch = pomodoro.timer.state.value.running
        val mainWindowVisible = remember { mutableStateOf(true) }
        // Bumped whenever the main window should come to the front (Dock reopen or
        // "Show window").
        val focusRequest = remember { mutableStateOf(0) }

        // Registered once for the app's lifetime: a system quit request only hides the main
        // window, and a Dock reopen brings it back to the front.
        DisposableEffect(Unit) {
            val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
            if (desktop != null) {
                runCatching {
                    if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                        // The quit is cancelled and only the main window hides, so the tray, timer
                        // and overlays keep running.
                        desktop.setQuitHandler { _, response ->
                            mainWindowVisible.value = false
                            response.cancelQuit()
                        }
                    }
                }
                runCatching {
                    if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                        desktop.addAppEventListener(
                            object : AppReopenedListener {
                                override fun appReopened(e: AppReopenedEvent?) {
                                    mainWindowVisible.value = true
                                    // Incrementing produces a new value even if the window is
                                    // already visible, so every reopen counts as a fresh focus
                                    // request.
                                    focusRequest.value++
                                }
                            },
                        )
                    }
                }
            }
            // Only the quit handler is cleared here.
            onDispose { runCatching { desktop?.setQuitHandler(null) } }
        }

        // The launcher decision uses the settings as they were at startup.
        val initialSettings = remember { pomodoro.timer.settings.value }
        // This is remembered, so the decision is made once. Starting the timer or changing the
        // setting later never reopens the launcher.
        val showLauncher = remember { mutableStateOf(launchedAtLogin && !alreadyRunningOnLaunch && initialSettings.launcherOverlayEnabled) }
        val licenseWindowOpen = remember { mutableStateOf(false) }
        val licenseSheetMode = remember { mutableStateOf(PremiumMode.Celebrate) }
        val timerState by pomodoro.timer.state.collectAsState()
        val settings by pomodoro.timer.settings.collectAsState()

        // In-app admin-password prompt, shown while a protected action waits for confirmation.
        // Closing it rejects the action.
        val pendingAction by pomodoro.pendingAdminAction.collectAsState()
        // The window exists only while an action is pending. Closing it rejects the action with
        // false.
        if (pendingAction != null) {
            val adminState = rememberWindowState(
                position = WindowPosition.Aligned(Alignment.Center),
                size = DpSize(380.dp, 260.dp),
            )
            Window(
                state = adminState,
                title = "Admin password",
                icon = windowIcon,
                onCloseRequest = { pomodoro.resolvePendingAdminAction(false) },
                resizable = false,
                alwaysOnTop = true,
            ) {
                AdminPasswordContent(pomodoro, settings)
            }
        }

        val tooltip =
            buildString {
                append(timerState.phase.displayName())
                append(" \u00b7 ")
                // Example: 125 s remaining shows "02:05". A negative remaining is clamped to
                // "00:00", and 100 minutes or more print three digits.
                val total = timerState.remaining.inWholeSeconds.coerceAtLeast(0)
                val mins = total / 60
                val secs = total % 60
                if (mins < 10) append('0')
                append(mins)
                append(':')
                if (secs < 10) append('0')
                append(secs)
                if (!timerState.running) append(" (paused)")
            }

        // Tray menu model; the tray layer renders it.
        val trayItems =
            listOf(
                TrayMenuItem(if (timerState.running) "Pause" else "Start", {
                    // Reads the timerState captured at the last recomposition, which matches the
                    // label shown on this item.
                    if (timerState.running) {
                        // Pausing may require the admin password; starting never does.
                        pomodoro.requestProtected(settings.requirePasswordToPause) { pomodoro.timer.pause() }
                    } else {
                        pomodoro.timer.start()
                    }
                }),
                TrayMenuItem("Skip to next", { pomodoro.requestProtected(settings.requirePasswordToAdvance) { pomodoro.timer.skip() } }, enabled = timerState.running),
                TrayMenuItem("Reset", { pomodoro.requestProtected(settings.requirePasswordToReset) { pomodoro.timer.reset() } }, enabled = timerState.running),
                TrayMenuItem("-", {}),
                // "Show window" -> make the main window visible again and bring it to the front.
                TrayMenuItem("Show window", {
                    mainWindowVisible.value = true
                    focusRequest.value++
                }),
            )

        // Where the Compose tray popup menu is open (Windows only); null when closed.
        var trayMenuOpenAt by remember { mutableStateOf<Point?>(null) }

        // Clicking the tray icon does the same as "Show window" above.
        AwtTray(
            phase = timerState.phase,
            running = timerState.running,
            remaining = timerState.remaining,
            showText = settings.showTimerInTray && supportsTimerInTrayText,
            tooltip = tooltip,
            menuItems = trayItems,
            onPrimaryAction = {
                mainWindowVisible.value = true
                focusRequest.value++
            },
            onRequestMenu = if (currentOs == DesktopOs.Windows) {
                { sx, sy -> trayMenuOpenAt = Point(sx, sy) }
            } else {
                // On other platforms trayMenuOpenAt is never set, so the Compose popup below is
                // not used.
                null
            },
        )
        if (currentOs == DesktopOs.Windows) {
            // The dismiss callback resets the position to null, which closes the popup.
            ComposeTrayMenuPopup(trayItems, trayMenuOpenAt) { trayMenuOpenAt = null }
        }

        // Watch for screen unlocks for the whole app lifetime.
        DisposableEffect(Unit) {
            ScreenUnlockWatcher.start()
            onDispose { ScreenUnlockWatcher.stop() }
        }

        LaunchedEffect(Unit) {
            // This runs once for the application's lifetime and is cancelled when the application
            // leaves composition.
            autoShowLoginLauncher(pomodoro, showLauncher)
        }

        // The main window. Closing it only hides it; the app keeps running in the tray.
        val mainState = rememberWindowState(size = DpSize(460.dp, 640.dp))
        // While the launcher overlay is shown, the main window stays hidden even if
        // mainWindowVisible is true.
        Window(
            state = mainState,
            title = "CyviNor 1.0.12",
            icon = windowIcon,
            visible = mainWindowVisible.value && !showLauncher.value,
            onCloseRequest = { mainWindowVisible.value = false },
            resizable = false,
        ) {
            MainWindowContent(pomodoro, focusRequest, licenseSheetMode, licenseWindowOpen)
        }

        // Overlay design editor, open while a slot is being customized. Closing it discards
        // the draft.
        val overlayCustomize by pomodoro.overlayCustomizationOpen.collectAsState()
        // The close button and the content's own discard path both drop the draft, so closing
        // never keeps unsaved edits.
        overlayCustomize?.let { slot ->
            val discard: () -> Unit = {
                pomodoro.overlayImageManager.discardDraft(slot)
                pomodoro.closeOverlayCustomization()
            }
            val title = when (slot) {
                OverlaySlot.Launcher -> "Customize launcher overlay"
                OverlaySlot.Break -> "Customize break overlay"
            }
            Window(
                state = rememberWindowState(
                    position = WindowPosition.Aligned(Alignment.Center),
                    size = DpSize(900.dp, 940.dp),
                ),
                title = title,
                icon = windowIcon,
                onCloseRequest = discard,
            ) {
                OverlayCustomizationContent(slot, pomodoro, settings, discard)
            }
        }

        // Premium / license window. Its size depends on the license state and the requested mode.
        if (licenseWindowOpen.value) {
            val licenseState by pomodoro.licenseManager.state.collectAsState()
            val isActive = licenseState is LicenseState.Active
            val isLifetime = licenseState
                .let { it as? LicenseState.Active }
                ?.info?.plan == Plan.Lifetime
            // Inactive gets 640x860. Lifetime gets 460x420 in every mode. Other active plans get
            // 640x660 in Manage and 460x420 otherwise.
            val premiumWindowSize = when {
                !isActive -> DpSize(640.dp, 860.dp)
                isLifetime -> DpSize(460.dp, 420.dp)
                licenseSheetMode.value == PremiumMode.Manage -> DpSize(640.dp, 660.dp)
                else -> DpSize(460.dp, 420.dp)
            }
            // rememberWindowState takes the size only on first composition. The effect below
            // applies later size changes to the already open window.
            val premiumWindowState = rememberWindowState(
                position = WindowPosition.Aligned(Alignment.Center),
                size = premiumWindowSize,
            )
            // Resize the open window when the license state or the mode changes.
            LaunchedEffect(isActive, isLifetime, licenseSheetMode.value) {
                premiumWindowState.size = premiumWindowSize
            }
            Window(
                state = premiumWindowState,
                title = "CyviNor 1.0.12 \u2014 Premium",
                icon = windowIcon,
                onCloseRequest = { licenseWindowOpen.value = false },
            ) {
                PremiumWindowContent(pomodoro, licenseSheetMode)
            }
        }

        // Full-screen overlay preview on the screen under the pointer.
        pomodoro.overlayPreview.collectAsState().value?.let { request ->
            val bounds = remember { activeScreenConfig().bounds }
            // This is remembered while the preview stays open. Moving the pointer to another
            // screen does not move an open preview.
            val bottomInset = remember { screenBottomInsetDp() }
            val previewState = rememberWindowState(
                position = WindowPosition(bounds.x.dp, bounds.y.dp),
                size = DpSize(bounds.width.dp, bounds.height.dp),
            )
            // An OS close request is ignored; the preview goes away only when the preview request
            // becomes null.
            Window(
                onCloseRequest = { },
                state = previewState,
                title = "Preview",
                icon = windowIcon,
                transparent = true,
                undecorated = true,
                resizable = false,
                alwaysOnTop = true,
            ) {
                PreviewContent(request, pomodoro, bottomInset, timerState)
            }
        }

        // Login launcher overlay, shown after an autostart launch until it is dismissed. Full
        // screen, transparent and undecorated, on the screen under the pointer.
        if (showLauncher.value) {
            val bounds = remember { activeScreenConfig().bounds }
            val bottomInset = remember { screenBottomInsetDp() }
            val launcherState = rememberWindowState(
                position = WindowPosition(bounds.x.dp, bounds.y.dp),
                size = DpSize(bounds.width.dp, bounds.height.dp),
            )
            // Ignoring close requests keeps the overlay up until showLauncher is set to false.
            Window(
                onCloseRequest = { },
                state = launcherState,
                title = "CyviNor 1.0.12",
                icon = windowIcon,
                transparent = true,
                undecorated = true,
                resizable = false,
                alwaysOnTop = true,
            ) {
                LoginLauncherContent(pomodoro, bottomInset, settings, showLauncher, mainWindowVisible)
            }
        }

        // Full-screen break overlay, shown during a running break when lock-on-break is on and
        // the screen locker uses the system-overlay mode.
        val showFullscreenBreak =
            settings.lockOnBreak &&
                timerState.phase.isBreak &&
                timerState.running &&
                pomodoro.screenLocker.mode == BreakBlockMode.SystemOverlay
        if (showFullscreenBreak) {
            // These are remembered inside the if, so they are dropped when the break overlay goes
            // away. Each new break picks the screen under the pointer again.
            val bounds = remember { activeScreenConfig().bounds }
            val bottomInset = remember { screenBottomInsetDp() }
            val breakState = rememberWindowState(
                position = WindowPosition(bounds.x.dp, bounds.y.dp),
                size = DpSize(bounds.width.dp, bounds.height.dp),
            )
            Window(
                onCloseRequest = { },
                state = breakState,
                title = "Break",
                transparent = true,
                undecorated = true,
                resizable = false,
                alwaysOnTop = true,
                onKeyEvent = { _ -> false },
            ) {
                BreakContent(pomodoro, bottomInset, settings, timerState)
            }
        }
    }
}

/**
 * Configuration of the screen under the mouse pointer, or of the default screen when the
 * pointer position is unknown or on no screen.
 */
private fun activeScreenConfig(): GraphicsConfiguration {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val pointer =
        runCatching { MouseInfo.getPointerInfo()?.location }
            .getOrNull()
    // If screens overlap, the first one containing the pointer wins. With no pointer info, or a
    // pointer on no screen, the default screen is used.
    val device = pointer?.let { p ->
        env.screenDevices.firstOrNull { it.defaultConfiguration.bounds.contains(p) }
    } ?: env.defaultScreenDevice
    return device.defaultConfiguration
}

/**
 * Bottom inset of the active screen's work area (e.g. a taskbar or dock), taken as dp;
 * `0` when it can't be read.
 */
private fun screenBottomInsetDp(): Dp {
    val gc = activeScreenConfig()
    val bottomPx =
        runCatching { Toolkit.getDefaultToolkit().getScreenInsets(gc).bottom }
            .getOrDefault(0)
    // Pixels are taken as dp with no scaling. For example, a 48 px inset becomes 48.dp.
    return bottomPx.dp
}
