package com.elririx.claysdk.api

import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * A lock's answer to a digital key.
 */
enum class ClayResult {
    ACCEPTED,
    REJECTED
}

/**
 * The lock's answer by its result group; null for a result outside the known groups.
 */
fun mapToClayResult(justinResult: JustinResult): ClayResult? = when (OpResult.getGroup(justinResult.opResult)) {
    OpResult.Group.ACCEPTED -> ClayResult.ACCEPTED
    OpResult.Group.REJECTED -> ClayResult.REJECTED
    OpResult.Group.UNKNOWN -> null
}
