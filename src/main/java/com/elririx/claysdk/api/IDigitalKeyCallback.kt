package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

interface IDigitalKeyCallback {
    fun onLockFound()

    /**
     * @param auditTrailEvents the lock's audit-trail events
     */
    fun onSuccess(result: ClayResult, auditTrailEvents: String?)

    fun onFailure(ce: ClayException)
}
