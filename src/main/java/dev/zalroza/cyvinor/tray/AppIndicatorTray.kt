package dev.zalroza.cyvinor.tray

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import dev.zalroza.cyvinor.timer.Phase
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.time.Duration

/*
 * AppIndicator-based system-tray backend. The appindicator, GTK and GObject libraries are loaded
 * at runtime via JNA; if any of them is missing the tray is simply not shown.
 *
 * Threading: GTK is not thread-safe. All GTK calls go through g_idle_add so they're queued onto
 * the GLib default main loop.
 */

private val appIndicatorLib: AppIndicatorLib? by lazy {
    runCatching { Native.load("ayatana-appindicator3", AppIndicatorLib::class.java) }
        .recoverCatching { Native.load("appindicator3", AppIndicatorLib::class.java) }
        .getOrNull()
}

private val gtk3Lib: Gtk3Lib? by lazy { runCatching { Native.load("gtk-3", Gtk3Lib::class.java) }.getOrNull() }

/** The one loaded GTK library, shared with [GtkMainLoop]; null where GTK 3 is missing. */
@JvmName("sharedGtk3Lib")
internal fun getGtk3Lib(): Gtk3Lib? = gtk3Lib

private val gobjectLib: GObjectLib? by lazy {
    runCatching { Native.load("gobject-2.0", GObjectLib::class.java) }.getOrNull()
}

// Keep references to pending JNA callbacks so they aren't garbage-collected while GLib still
// holds them.
private val liveCallbacks: MutableSet<Any> = Collections.synchronizedSet(mutableSetOf<Any>())

private val trayIconAssets: TrayIconAssets? by lazy {
    runCatching {
        // Copy the bundled PNG into a temp dir that serves as the indicator's icon theme path. The
        // dir is new for this run and only its owner can use it; it and the icon go at exit.
        val root = Files.createTempDirectory("cyvinor-tray").toFile().apply { deleteOnExit() }
        root.mkdirs()
        val baseName = "cyvinor"
        val out = File(root, "$baseName.png").apply { deleteOnExit() }
        // An existing non-empty file is reused as is and never overwritten.
        if (!out.exists() || out.length() == 0L) {
            // A missing resource makes the assets null, so the tray is not shown.
            val res = object {}.javaClass.getResourceAsStream("/icons/tray_icon_64.png")
                ?: return@runCatching null
            res.use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        TrayIconAssets(themeDir = root, baseName = baseName)
    }.getOrNull()
}

private fun onGtkThread(block: () -> Unit) {
    val gobj = gobjectLib ?: return
    val cb = object : Callback {
        fun callback(data: Pointer?): Int {
            try { block() } catch (t: Throwable) { t.printStackTrace() }
            // The source is one-shot, since returning 0 removes it. Dropping the callback from
            // liveCallbacks here lets it be collected only after GLib has finished with it.
            liveCallbacks.remove(this)
            return 0 // G_SOURCE_REMOVE
        }
    }
    liveCallbacks.add(cb)
    gobj.g_idle_add(cb, null)
}

@Composable
fun AppIndicatorTray(
    phase: Phase,
    running: Boolean,
    remaining: Duration,
    showText: Boolean,
    tooltip: String,
    menuItems: List<TrayMenuItem>,
) {
    val ai = appIndicatorLib ?: return
    val gtk = gtk3Lib ?: return
    val gobj = gobjectLib ?: return
    val assets = trayIconAssets ?: return

    // Without a running GLib loop, no g_idle_add callback would ever execute.
    if (!GtkMainLoop.ensureStarted()) return

    val handle = remember { AppIndicatorHandle() }

    DisposableEffect(Unit) {
        onGtkThread {
            val indicator = ai.app_indicator_new(
                "dev.example.cyvinor",
                assets.baseName,
                0,
            ) ?: return@onGtkThread
            ai.app_indicator_set_icon_theme_path(indicator, assets.themeDir.absolutePath)
            ai.app_indicator_set_icon_full(indicator, assets.baseName, "Just Do It - Pomodoro")
            ai.app_indicator_set_title(indicator, "Just Do It - Pomodoro")
            ai.app_indicator_set_status(
                indicator,
                1, // active
            )
            handle.indicator = indicator
            // Menu items can arrive before the indicator exists. In that case the menu effect's
            // rebuild returns early, so the last list is replayed from pendingMenu here.
            val pending = handle.pendingMenu ?: emptyList()
            rebuildMenu(handle, gtk, gobj, ai, pending)
        }
        onDispose {
            onGtkThread {
                val indicator = handle.indicator ?: return@onGtkThread
                ai.app_indicator_set_status(
                    indicator,
                    0, // passive
                )
                // Releases the native indicator, so a later composition does not leave one behind.
                gobj.g_object_unref(indicator)
                handle.menuCallbacks.clear()
                handle.indicator = null
            }
        }
    }

    // Keyed on whole seconds, so the label is pushed at most once per second rather than on every
    // sub-second change.
    LaunchedEffect(showText, remaining.inWholeSeconds) {
        val label = if (showText) formatMmSs(remaining) else ""
        onGtkThread {
            val indicator = handle.indicator ?: return@onGtkThread
            // "00:00" is the guide string the indicator uses to reserve label width.
            ai.app_indicator_set_label(indicator, label, "00:00")
        }
    }

    LaunchedEffect(tooltip) {
        onGtkThread {
            val indicator = handle.indicator ?: return@onGtkThread
            ai.app_indicator_set_title(indicator, tooltip)
        }
    }

    LaunchedEffect(menuItems) {
        handle.pendingMenu = menuItems
        onGtkThread {
            rebuildMenu(handle, gtk, gobj, ai, menuItems)
        }
    }
}

private fun rebuildMenu(
    handle: AppIndicatorHandle,
    gtk: Gtk3Lib,
    gobj: GObjectLib,
    ai: AppIndicatorLib,
    items: List<TrayMenuItem>,
) {
    val indicator = handle.indicator ?: return
    val menu = gtk.gtk_menu_new()
    handle.menuCallbacks.clear()
    for (item in items) {
        // A label of exactly "-" becomes a separator with no click handler.
        val widget = if (item.label == "-") {
            gtk.gtk_separator_menu_item_new()
        } else {
            val mi = gtk.gtk_menu_item_new_with_label(item.label)
            gtk.gtk_widget_set_sensitive(mi, if (item.enabled) 1 else 0)
            val cb = object : Callback {
                fun callback(widget: Pointer?, data: Pointer?) {
                    try { item.onClick() } catch (t: Throwable) { t.printStackTrace() }
                }
            }
            // GTK keeps only a native pointer to this callback. Holding it in menuCallbacks keeps
            // it reachable until the next rebuild or disposal.
            handle.menuCallbacks.add(cb)
            // Instance, signal name, handler, user data, destroy notify, connect flags (0).
            gobj.g_signal_connect_data(mi, "activate", cb, null, null, 0)
            mi
        }
        gtk.gtk_menu_shell_append(menu, widget)
        gtk.gtk_widget_show(widget)
    }
    gtk.gtk_widget_show_all(menu)
    ai.app_indicator_set_menu(indicator, menu)
}

private fun formatMmSs(duration: Duration): String {
    // Negative durations show as 00:00. For example, 125 s gives "02:05", and 6000 s gives
    // "100:00".
    val total = duration.inWholeSeconds.coerceAtLeast(0)
    val m = total / 60
    val s = total % 60
    return buildString {
        if (m < 10) append('0')
        append(m)
        append(':')
        if (s < 10) append('0')
        append(s)
    }
}
