package dev.zalroza.cyvinor.license

/**
 * Verifies an Ed25519-signed JWT and returns its claims.
 *
 * Any failure → `null`, never an exception.
 */
public fun interface JwtVerifier {
    /**
     * A non-null result means the token passed every check the implementation makes.
     */
    public fun verify(token: String): VerifiedClaims?
}
