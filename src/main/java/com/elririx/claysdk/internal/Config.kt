package com.elririx.claysdk.internal

import com.virgilsecurity.sdk.crypto.VirgilCrypto
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

internal object Config {
    /**
     * What separates the signature from the signed, encrypted key in a digital key from the
     * backend: Virgil's own signature parameter.
     */
    val CUSTOM_PARAM_KEY_SIGNATURE: ByteArray = VirgilCrypto.CUSTOM_PARAM_SIGNATURE

    /**
     * Maps each byte to one char and back.
     */
    fun getStandardCharsetISO(): Charset = StandardCharsets.ISO_8859_1
}
