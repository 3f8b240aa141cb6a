/*
 * The desktop tray is marked as able to show the timer as text.
 */
package dev.zalroza.cyvinor.platform

val supportsTimerInTrayText: Boolean = true
