/*
 * Contract for persisting a TimerSnapshot and loading one back, possibly null.
 */
package dev.zalroza.cyvinor.platform

interface TimerStateStore {
    fun save(snapshot: TimerSnapshot)
    fun load(): TimerSnapshot?
}
