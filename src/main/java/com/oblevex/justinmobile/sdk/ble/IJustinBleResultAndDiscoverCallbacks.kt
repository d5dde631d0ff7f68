package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Told when a lock is found, then of the lock's answer or of the session's failure.
 */
interface IJustinBleResultAndDiscoverCallbacks {
    fun onDeviceFound()

    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}
