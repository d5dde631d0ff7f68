package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.sdk.common.OpResult

/**
 * This class represents the result of a locking system API call.
 */
data class JustinResult(
    /**
     * The operation result code.
     */
    val opResult: Int,
    /**
     * Audit trail events
     */
    var auditTrailEvents: String? = null
) {

    override fun toString(): String {
        // Adds the group derived from opResult, which the generated data class string lacks.
        return "JustinResult(opResult=$opResult, group=${OpResult.getGroup(opResult)}, auditTrailEvents=$auditTrailEvents)"
    }
}
