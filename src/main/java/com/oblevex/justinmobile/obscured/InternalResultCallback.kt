package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * What the SDK's services report a lock's answer, or a failure, to.
 */
interface InternalResultCallback {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}
