/*
 * Supplies a DesktopScreenLocker as this platform's ScreenLocker.
 */
package dev.zalroza.cyvinor.platform

fun createScreenLocker(): ScreenLocker = DesktopScreenLocker()
