/*
 * Checks that the verifier from createJwtVerifier returns null for tokens it must refuse. One test
 * covers strings that do not split into three parts with a decodable signature. The other covers
 * well-formed tokens whose signature was not made with the licence key. Both tests reuse a header
 * and payload built once as unpadded base64url JSON.
 */
package dev.zalroza.cyvinor.license

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertNull

class JdkJwtVerifierTest {
    private val verifier = createJwtVerifier()
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val header = b64.encodeToString("""{"alg":"EdDSA","typ":"JWT"}""".toByteArray())
    private val payload = b64.encodeToString(
        """{"iss":"cyvinor","aud":"cyvinor-desktop","sub":"KEY-1","email":"a@b.c","plan":"annual","exp":4102444800}""".toByteArray(),
    )

    @Test
    fun malformedTokensAreRejected() {
        // The tokens are: empty, one part, two parts, four parts, an undecodable signature, and
        // undecodable parts throughout. Each token doubles as the assertion message, so a failure
        // names it.
        for (token in listOf("", "abc", "$header.$payload", "$header.$payload.AAAA.AAAA", "$header.$payload.@@@", "!.!.!")) {
            assertNull(verifier.verify(token), token)
        }
    }

    @Test
    fun tokensNotSignedByTheLicenceKeyAreRejected() {
        // Signed by a key of the test's own, not the licence key.
        val signer = Signature.getInstance("Ed25519").apply {
            initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private)
            update("$header.$payload".toByteArray())
        }
        val foreign = b64.encodeToString(signer.sign())
        // 64 zero bytes: the length of an Ed25519 signature, but none.
        val zeros = b64.encodeToString(ByteArray(64))
        for (token in listOf("$header.$payload.$foreign", "$header.$payload.$zeros")) {
            assertNull(verifier.verify(token), token)
        }
    }
}
