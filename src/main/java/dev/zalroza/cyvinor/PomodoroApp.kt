package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Uuid is still experimental in the Kotlin standard library, so this opt-in is required to call
 * it.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun generateAnonymousId(): String = Uuid.random().toString()

@Composable
fun rememberPomodoroApp(): PomodoroApp {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so a new scope gives a new PomodoroApp tied to it.
    return remember(scope) { PomodoroApp(scope) }
}
