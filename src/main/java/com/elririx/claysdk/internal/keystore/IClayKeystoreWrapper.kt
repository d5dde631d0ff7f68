package com.elririx.claysdk.internal.keystore

/**
 * Encrypts and decrypts with a key that never leaves the Android keystore.
 */
internal interface IClayKeystoreWrapper {
    fun encrypt(data: ByteArray): ByteArray

    fun decrypt(data: ByteArray): ByteArray
}
