package dev.zalroza.cyvinor.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.Component
import java.awt.Window

/**
 * macOS-only helper: opts windows into every Space by setting
 * `NSWindow.collectionBehavior` directly.
 *
 * Behaviour we set:
 *   - `canJoinAllSpaces` (1 << 0) — window appears in every regular Space.
 *   - (1 << 4) — additional collection-behavior bit.
 *
 * Combined: 1 << 0 | 1 << 4 = 1 | 16 = 17.
 *
 * No-ops on other platforms.
 */
object MacSpaces {

    /**
     * Lazily resolved JNA binding to libobjc. Null on non-macOS or if the
     * library failed to load.
     */
    private val objc: ObjC? by lazy {
        // Resolved at most once; a load failure stays cached as null and is never retried.
        if (currentOs != DesktopOs.MacOs) null else runCatching {
            Native.load("objc", ObjC::class.java)
        }.getOrNull()
    }

    fun setVisibleOnAllSpaces(window: Window) {
        if (currentOs != DesktopOs.MacOs) return
        val lib = objc ?: return
        // No peer or a zero pointer ends the call silently.
        val nsPtr = nsWindowPointer(window) ?: return
        runCatching {
            val sel = lib.sel_registerName("setCollectionBehavior:")
            // NSUInteger on 64-bit macOS is unsigned long, passed here as Long.
            val behavior = (1L shl 0) or (1L shl 4)
            // objc_msgSend is bound with one Long argument to match this selector's single
            // NSUInteger parameter; the returned pointer is ignored.
            lib.objc_msgSend(Pointer(nsPtr), sel, behavior)
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Reach into sun.awt internals to grab the platform `NSWindow` pointer.
     * Returns null if it can't be resolved or is zero.
     */
    private fun nsWindowPointer(window: Window): Long? = runCatching {
        // Reflection into JDK internals; any access error is printed and turns into null instead
        // of propagating.
        val accessorClass = Class.forName("sun.awt.AWTAccessor")
        val componentAccessorMethod = accessorClass.getMethod("getComponentAccessor")
        val componentAccessor = componentAccessorMethod.invoke(null)

        val getPeerMethod = componentAccessor.javaClass.getMethod(
            "getPeer",
            Component::class.java,
        )
        // AWT creates the peer only once the window is displayable, so calling before pack or show
        // does nothing.
        val peer = getPeerMethod.invoke(componentAccessor, window)
            ?: return null

        val platformWindowField = peer.javaClass.getDeclaredField("platformWindow")
            .apply { isAccessible = true }
        val platformWindow = platformWindowField.get(peer)
            ?: return null

        val getNSWindowPtr = platformWindow.javaClass.getDeclaredMethod("getNSWindowPtr")
            .apply { isAccessible = true }
        // A non-Long result becomes null through the safe cast.
        getNSWindowPtr.invoke(platformWindow) as? Long
    }.onFailure { it.printStackTrace() }.getOrNull()?.takeIf { it != 0L }

    /**
     * JNA interface to libobjc — we only need the two functions we actually
     * use.
     */
    @Suppress("FunctionName")
    interface ObjC : Library {
        fun sel_registerName(name: String): Pointer
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Long): Pointer
    }
}
