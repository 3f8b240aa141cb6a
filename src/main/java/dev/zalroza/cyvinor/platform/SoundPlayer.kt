package dev.zalroza.cyvinor.platform

import dev.zalroza.cyvinor.sound.SoundId

/** Plays a built-in sound preset. Implementations are platform-specific. */
interface SoundPlayer {
    fun play(soundId: SoundId)
}
