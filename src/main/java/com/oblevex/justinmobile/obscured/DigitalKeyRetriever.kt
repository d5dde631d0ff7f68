package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * What the SDK's services ask for the key a lock wants.
 */
interface DigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}
