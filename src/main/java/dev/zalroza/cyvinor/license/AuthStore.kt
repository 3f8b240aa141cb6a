/*
 * Contract for loading, saving and clearing stored AuthCredentials; load may return null.
 */
package dev.zalroza.cyvinor.license

interface AuthStore {
    fun load(): AuthCredentials?
    fun save(creds: AuthCredentials)
    fun clear()
}
