package dev.zalroza.cyvinor.license

/** Ed25519 license public key in SPKI PEM form. */
val LICENSE_PUBLIC_KEY_PEM = """
-----BEGIN PUBLIC KEY-----
MCowBQYDK2VwAyEA+jcGWw0+u91cTzyqUvek7SLcFVAVwctuzKP43W8chYg=
-----END PUBLIC KEY-----
""".trimIndent()
