/*
 * Creates a DesktopSoundPlayer and calls warmup before returning it.
 */
package dev.zalroza.cyvinor.platform

fun createSoundPlayer(): SoundPlayer = DesktopSoundPlayer().also { it.warmup() }
