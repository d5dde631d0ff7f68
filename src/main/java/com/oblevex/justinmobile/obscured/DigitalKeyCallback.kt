package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Told of the lock's answer to a digital key, or of the session's failure.
 */
interface DigitalKeyCallback {
    fun onSuccess(result: JustinResult)

    fun onFailure(exception: JustinException)
}
