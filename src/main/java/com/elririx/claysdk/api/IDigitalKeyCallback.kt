package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

interface IDigitalKeyCallback {
    fun onLockFound()

    /**
     * @param barId the lock's audit-trail events
     */
    fun onSuccess(result: ClayResult, barId: String?)

    fun onFailure(ce: ClayException)
}
