/*
 * Keeps one process-wide HCE handler whose type is picked from the app's callback, and passes the
 * SDK's internal calls on to the app's key retriever and result callback. createOrUpdateInstance
 * builds the instance the first time; later calls keep that instance and only swap the app's
 * interfaces through setUserApi. The fixed proxy objects read whichever interfaces are current at
 * the moment of each call. The companion also makes the given service the preferred one while an
 * activity is in the foreground, and sets the HCE backend's running flag.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import com.oblevex.justinmobile.obscured.ActivityLifecycleAdapter
import com.oblevex.justinmobile.obscured.ActivityLifecycleRegistrar
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateRegistry
import com.oblevex.justinmobile.obscured.DigitalKeyEvents
import com.oblevex.justinmobile.obscured.DigitalKeyRetriever
import com.oblevex.justinmobile.obscured.DigitalKeyUpdateListener
import com.oblevex.justinmobile.obscured.InternalResultCallback
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class JustinHceBase {

    companion object {

        private val logger: ILogger = LoggerFactory.getLogger(JustinHceBase::class.java)

        /**
         * Overwritten by every createOrUpdateInstance call, on both the create and the update
         * path.
         */
        internal var isUnlockRequired: Boolean = true
        internal var isDigitalKeyInRWMode: Boolean = false

        /**
         * Volatile so that the unlocked first null check in createOrUpdateInstance sees an
         * instance written by another thread inside the lock.
         */
        @Volatile
        private var instance: JustinHceBase? = null

        protected fun getInstance() = instance

        protected fun setInstance(newInstance: JustinHceBase?) {
            instance = newInstance
        }

        /**
         * Returns null when no instance exists, or when setUserApi has not yet run on it.
         */
        internal fun getKeyRetriever(): DigitalKeyRetriever? {
            return getInstance()?.mInternalKeyRetriever
        }

        internal fun getResultCallback(): InternalResultCallback? {
            return getInstance()?.mInternalResultCallback
        }

        internal fun setPreferredService(activity: Activity, serviceClass: Class<out JustinHceService?>) {
            // Returns silently, registering nothing, when the device has no NFC adapter or lacks
            // the host card emulation feature.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity) ?: return
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return
            }

            val cardEmulation = CardEmulation.getInstance(nfcAdapter)
            // Callbacks are registered only when the system lets a foreground app take preference
            // for CATEGORY_OTHER services.
            val foregroundPreferenceAllowed = cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)
            val app = activity.application
            if (app != null && foregroundPreferenceAllowed) {
                val lifecycleAdapter = object : ActivityLifecycleAdapter() {
                    override fun onActivityPaused(activity: Activity) {
                        logger.debug("unsetPreferredService onActivityPaused")
                        // Dropping the preference on pause stops it from outlasting the activity's
                        // foreground period.
                        cardEmulation.unsetPreferredService(activity)
                    }

                    override fun onActivityResumed(activity: Activity) {
                        // Failures are logged rather than thrown, so an error in
                        // setPreferredService never escapes the lifecycle callback.
                        try {
                            logger.debug("setPreferredService onActivityResumed")
                            cardEmulation.setPreferredService(
                                activity,
                                ComponentName(activity, serviceClass)
                            )
                        } catch (t: Throwable) {
                            logger.error("setPreferredService error: ", t)
                        }
                    }
                }

                ActivityLifecycleRegistrar.registerCallbacks(app, lifecycleAdapter)
            }
        }

        @Throws(JustinException::class)
        internal fun checkHCEPermissions(context: Context) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                // Code 503 tells the caller that the device cannot emulate a card.
                throw JustinException(503)
            }
        }

        internal fun createOrUpdateInstance(
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks, unlockRequired: Boolean
        ) {
            // Double-checked locking: the outer check skips the lock once an instance exists, and
            // the inner check stops two racing threads from both creating one. For example, a
            // callback that implements IJustinHceResultWithDigitalKeyUpdatedCallbacks gives
            // JustinHceAdvanced. On later calls the class chosen first stays, even if the new
            // callback is of the other kind.
            if (getInstance() == null) {
                synchronized(JustinHceBase::class.java) {
                    if (getInstance() == null) {
                        setInstance(
                            if (resultWithDigitalKeyUpdatedCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks)
                                JustinHceAdvanced(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                            else
                                JustinHce(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                        )
                    }
                }
            } else {
                getInstance()!!.setUserApi(
                    keyRetriever,
                    resultWithDigitalKeyUpdatedCallback
                )
            }
            isUnlockRequired = unlockRequired
        }

        internal fun enable() {
            // Enabling and disabling only flip the HCE backend's flag in the registry; no service
            // is started or stopped here.
            BackendStateRegistry.setRunning(Backend.HCE, true)
        }

        internal fun disable() {
            BackendStateRegistry.setRunning(Backend.HCE, false)
        }
    }

    /**
     * Both stay null until setUserApi runs; getKeyRetriever and getResultCallback expose them.
     */
    private var mInternalKeyRetriever: DigitalKeyRetriever? = null
    private var mInternalResultCallback: InternalResultCallback? = null

    private var mKeyRetriever: IJustinHceDigitalKeyRetriever? = null
    private var mResultCallback: IJustinHceResultBaseCallbacks? = null

    /**
     * Reads mKeyRetriever at call time, so it needs setUserApi to have run and otherwise throws.
     */
    private val internalDigitalKeyRetriever = object : DigitalKeyRetriever {
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
            return mKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }

    /**
     * Internal result callback with digital key updated to proxy.
     */
    private val internalResultWithDigitalKeyUpdatedCallback = object : DigitalKeyUpdateListener {
        override fun onSuccess(justinResult: JustinResult) {
            mResultCallback?.onSuccess(justinResult)
        }

        override fun onDigitalKeyUpdated(
            newDigitalKey: DigitalKey,
            digitalKeyRetrieveParams: DigitalKeyRetrieveParams
        ) {
            // Only callbacks that support key updates are notified
            val resultWithDigitalKeyUpdatedCallbacks =
                mResultCallback as? IJustinHceResultWithDigitalKeyUpdatedCallbacks
            // With a base-only callback the update is dropped completely. Otherwise the global
            // key-update event fires first, then the app's callback.
            if (resultWithDigitalKeyUpdatedCallbacks != null) {
                DigitalKeyEvents.notifyUpdated(newDigitalKey)
                resultWithDigitalKeyUpdatedCallbacks.onDigitalKeyUpdated(
                    newDigitalKey,
                    digitalKeyRetrieveParams
                )
            }
        }

        override fun onFailure(ex: JustinException) {
            mResultCallback?.onFailure(ex)
        }
    }

    /**
     * Replaces both app interfaces. The internal proxies are the same objects on every call, so
     * anyone already holding them reaches the new interfaces without fetching them again.
     */
    internal fun setUserApi(
        keyRetriever: IJustinHceDigitalKeyRetriever,
        eventManager: IJustinHceResultBaseCallbacks
    ) {
        // Register the user interfaces
        mKeyRetriever = keyRetriever
        mResultCallback = eventManager

        // Register the internal proxies
        mInternalKeyRetriever = internalDigitalKeyRetriever
        mInternalResultCallback = internalResultWithDigitalKeyUpdatedCallback
    }
}
