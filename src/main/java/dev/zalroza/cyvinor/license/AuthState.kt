/*
 * Three authentication states: signed out, working, or signed in with email and uid.
 */
package dev.zalroza.cyvinor.license

sealed interface AuthState {
    data object SignedOut : AuthState
    data object Working : AuthState
    data class SignedIn(val email: String, val uid: String) : AuthState
}
