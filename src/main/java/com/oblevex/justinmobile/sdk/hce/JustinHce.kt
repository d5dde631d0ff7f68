package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Offers a digital key to a lock's NFC reader through [JustinHceService]; the key is read-only.
 */
class JustinHce internal constructor(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    resultCallbacks: IJustinHceResultBaseCallbacks
) : JustinHceBase() {

    init {
        setUserApi(keyRetriever, resultCallbacks)
        isDigitalKeyInRWMode = false
    }

    companion object {
        /**
         * Keeps the retriever and callbacks for [JustinHceService] and enables it. From an
         * Activity, the service is also made the preferred one while that activity is resumed.
         *
         * @throws JustinException 503 when the device has no host card emulation
         */
        @JvmStatic
        @Throws(JustinException::class)
        fun initialize(
            context: Context,
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultCallbacks: IJustinHceResultBaseCallbacks,
            unlockRequired: Boolean
        ) {
            checkHCEPermissions(context)
            createOrUpdateInstance(keyRetriever, resultCallbacks, unlockRequired)
            enable()
            if (context is Activity) {
                setPreferredService(context, JustinHceService::class.java)
            }
        }
    }
}
