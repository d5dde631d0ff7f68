/*
 * Declares a result callback that is also handed a replacement digital key and the parameters used
 * to retrieve it.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

interface DigitalKeyUpdateListener : InternalResultCallback {
    fun onDigitalKeyUpdated(
        newDigitalKey: DigitalKey,
        digitalKeyRetrieveParams: DigitalKeyRetrieveParams
    )
}
