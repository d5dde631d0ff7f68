package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.HexUtils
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

    internal companion object {
        /**
         * A lock's answer, over BLE or NFC: byte 0 the operation result, the rest its audit-trail
         * events, kept as hex.
         */
        fun fromAnswer(answer: ByteArray) = JustinResult(
            answer[0].toInt() and 0xFF,
            if (answer.size > 1) HexUtils.toHex(answer.copyOfRange(1, answer.size)) else null
        )
    }
}
