package com.elririx.claysdk.internal.shared_preferences

import android.content.Context
import android.util.Base64
import com.elririx.claysdk.internal.keystore.IClayKeystoreWrapper

/**
 * Keeps the private keys in the SDK's private preferences, encrypted through the keystore wrapper.
 */
internal class SDKSharedPreferences(
    context: Context,
    private val keystoreWrapper: IClayKeystoreWrapper
) : ISharedPreferences {

    companion object {
        private const val PREFS_NAME = "ClaySDKPrefs"
        private const val PRIVATE_KEY_PREFIX = "private_key_"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getPrivateKey(installationId: String): String? =
        preferences.getString(PRIVATE_KEY_PREFIX + installationId, null)?.let {
            String(keystoreWrapper.decrypt(Base64.decode(it, Base64.DEFAULT)))
        }

    override fun savePrivateKey(privateKeyBase64: String, installationId: String) {
        val encrypted = keystoreWrapper.encrypt(privateKeyBase64.toByteArray())
        preferences.edit().putString(PRIVATE_KEY_PREFIX + installationId, Base64.encodeToString(encrypted, Base64.DEFAULT)).apply()
    }
}
