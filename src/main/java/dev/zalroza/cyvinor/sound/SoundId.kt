package dev.zalroza.cyvinor.sound

import kotlinx.serialization.Serializable

/**
 * A built-in cue sound. The entry name is the key stored in settings.json, so renaming one drops
 * that stored choice; fileName is the resource under /sounds/, and null means play nothing.
 */
@Serializable
enum class SoundId(val fileName: String?) {
    Ding("ding.wav"),
    Chime("chime.wav"),
    None(null),
}
