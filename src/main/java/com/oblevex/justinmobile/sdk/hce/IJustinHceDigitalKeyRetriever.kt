package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Gives the digital key that is offered to the lock's NFC reader.
 */
interface IJustinHceDigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}
