/*
 * Relays the Justin library's HCE door-opening results to the client's IDigitalKeyCallback, like
 * the BLE adapter, except that lock discovery is signalled by the key retriever in ClaySDK.
 */
package com.elririx.claysdk.internal

import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.IJustinHceResultCallbacks
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * This class is implementation of IJustinHceResultCallbacks interface from third-party library
 * @param mCallback represents callback from client-side
 */
internal class HCEDiscoveryCallback (private val mCallback: IDigitalKeyCallback) : IJustinHceResultCallbacks {

    override fun onSuccess(justinResult: JustinResult) {
        val result = mapToClayResult(justinResult)
        // A result that mapToClayResult maps to null becomes a CONNECTION_GENERAL failure, so each
        // result reaches the client as exactly one onSuccess or onFailure call.
        if (result == null) {
            mCallback.onFailure(ClayException(ClayErrorCode.CONNECTION_GENERAL))
        } else {
            mCallback.onSuccess(result, justinResult.auditTrailEvents)
        }
    }

    override fun onFailure(ex: JustinException) {
        mCallback.onFailure(ClayException(ex))
    }
}
