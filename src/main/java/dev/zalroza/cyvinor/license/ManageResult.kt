/*
 * Sealed two-case result, a singleton Success or a Failure with a reason, so an exhaustive `when`
 * needs no else branch.
 */
package dev.zalroza.cyvinor.license

public sealed interface ManageResult {
    public data object Success : ManageResult
    public data class Failure(val reason: String) : ManageResult
}
