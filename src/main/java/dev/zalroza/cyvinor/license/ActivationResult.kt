/*
 * Sealed result type: singleton Success, or Failure carrying a reason string.
 */
package dev.zalroza.cyvinor.license

sealed interface ActivationResult {
    data object Success : ActivationResult
    data class Failure(val reason: String) : ActivationResult
}
