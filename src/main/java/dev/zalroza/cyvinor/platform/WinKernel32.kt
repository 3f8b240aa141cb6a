package dev.zalroza.cyvinor.platform

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Minimal JNA bindings for Win32 kernel32 functions that are not available
 * through the JDK's public APIs.
 */
internal interface WinKernel32 : Library {
    fun GetTickCount64(): Long

    companion object {
        /**
         * Loaded on first use, so runs that never call it never load kernel32.
         */
        val INSTANCE: WinKernel32 by lazy {
            Native.load("kernel32", WinKernel32::class.java)
        }
    }
}
