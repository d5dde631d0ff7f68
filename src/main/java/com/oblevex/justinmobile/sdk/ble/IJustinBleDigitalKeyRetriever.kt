package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Gives the digital key for the lock that asks for it; null when there is none.
 */
interface IJustinBleDigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?
}
