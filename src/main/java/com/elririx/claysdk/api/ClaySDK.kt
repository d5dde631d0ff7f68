package com.elririx.claysdk.api

import android.content.Context
import com.elririx.claysdk.internal.ClaySDKLog
import com.elririx.claysdk.internal.keystore.ClayKeystoreWrapper
import com.elririx.claysdk.internal.keystore.IClayKeystoreWrapper
import com.elririx.claysdk.internal.shared_preferences.SDKSharedPreferences
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto

/**
 * Contains factory method for implementation of ClaySDK interface.
 */
public class ClaySDK private constructor(){

    /**
     * This is the only way to obtain an SDK instance. It returns null instead of throwing, so
     * callers must null-check the result.
     */
    public companion object{

        private const val TAG = "ClaySDK"

        /**
         * Function responsible to handle SDK usage
         * @param context of specific Application
         * @param apiKey is needed to verify authenticity and validity of the product
         * @param installationUID is needed to verify authenticity and validity of the product
         */
        @JvmStatic
        public fun init(context: Context, apiKey: String, installationUID: String): IClaySDK? {
            var sdk: IClaySDK? = null
            try {
                val keystoreWrapper: IClayKeystoreWrapper = ClayKeystoreWrapper(context)
                sdk = com.elririx.claysdk.internal.ClaySDK(
                    context,
                    VirgilCrypto(KeyPairType.SECP256R1, true),
                    SDKSharedPreferences(context, keystoreWrapper),
                    apiKey,
                    installationUID
                )
            }
            catch (ex: Exception){
                // Any failure, including a bad apiKey or keystore setup, is only logged here. sdk
                // is still null at this point.
                ClaySDKLog.logError(TAG, ex)
                return sdk
            }
            return sdk
        }
    }

    init {
        // This runs on any construction attempt, so this facade can never be instantiated.
        throw IllegalStateException("Call ClaySDK init to instantiate")
    }
}
