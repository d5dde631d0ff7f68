/*
 * Adapts the Justin library's BLE discovery and unlock callbacks to the client's
 * IDigitalKeyCallback. A found device is reported as a found lock, a successful result is mapped
 * to a Clay result, and library exceptions are wrapped in ClayException.
 */
package com.elririx.claysdk.internal

import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * This class is implementation of IJustinBleResultAndDiscoverCallbacks interface from third-party library
 * @param mCallback represents callback from client-side
 */
internal class BLEDiscoveryCallback (private val mCallback: IDigitalKeyCallback) : IJustinBleResultAndDiscoverCallbacks {

    override fun onDeviceFound() {
        mCallback.onLockFound()
    }

    override fun onSuccess(justinResult: JustinResult) {
        val result = mapToClayResult(justinResult)
        // A result that mapToClayResult cannot map is reported as a general connection failure
        // instead of a success.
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
