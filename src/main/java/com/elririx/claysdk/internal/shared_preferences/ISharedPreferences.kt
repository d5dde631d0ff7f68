package com.elririx.claysdk.internal.shared_preferences

/**
 * Keeps each installation's private key (Base64).
 */
internal interface ISharedPreferences {
    fun getPrivateKey(installationId: String): String?

    fun savePrivateKey(privateKeyBase64: String, installationId: String)
}
