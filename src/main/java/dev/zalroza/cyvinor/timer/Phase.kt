/*
 * Lists the timer's three phases, flagging which ones are breaks and giving each a user-facing
 * label.
 */
package dev.zalroza.cyvinor.timer

import kotlinx.serialization.Serializable

@Serializable
enum class Phase(val isBreak: Boolean) {
    Work(false),
    ShortBreak(true),
    LongBreak(true);

    fun displayName(): String = when (this) {
        Work -> "Focus"
        ShortBreak -> "Short Break"
        LongBreak -> "Long Break"
    }
}
