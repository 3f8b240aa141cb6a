/*
 * Closed set of lock-test outcomes; only Failed carries a reason.
 */
package dev.zalroza.cyvinor.platform

sealed interface LockTestResult {
    data object Success : LockTestResult
    data class Failed(val reason: String) : LockTestResult
    data object Unsupported : LockTestResult
}
