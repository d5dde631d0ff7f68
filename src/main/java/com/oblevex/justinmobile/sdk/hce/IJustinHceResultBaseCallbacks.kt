package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Told of the lock reader's answer, or of the exchange's failure.
 */
interface IJustinHceResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}

interface IJustinHceResultCallbacks : IJustinHceResultBaseCallbacks

/**
 * Also told of the key that the lock's reader updated, merged into the key it was given.
 */
interface IJustinHceResultWithDigitalKeyUpdatedCallbacks : IJustinHceResultBaseCallbacks {
    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}
