/*
 * Sealed outcome: singleton Success, or Failure holding a reason string.
 */
package dev.zalroza.cyvinor.license

sealed interface AuthResult {
    data object Success : AuthResult
    data class Failure(val reason: String) : AuthResult
}
