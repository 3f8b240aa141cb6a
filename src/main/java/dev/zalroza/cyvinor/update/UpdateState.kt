/*
 * Closed set of update-check stages, so a `when` over them can be exhaustive.
 */
package dev.zalroza.cyvinor.update

sealed interface UpdateState {
  data class Idle(val currentVersion: String) : UpdateState
  data object Checking : UpdateState
  data class UpToDate(val currentVersion: String) : UpdateState
  /**
   * Only Available carries a download; its checksum and notes may be null.
   */
  data class Available(
    val currentVersion: String,
    val newVersion: String,
    val downloadUrl: String,
    val sha256: String?,
    val releaseNotes: String?,
  ) : UpdateState

  data class Error(val reason: String) : UpdateState
}
