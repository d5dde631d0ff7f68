package com.oblevex.justinmobile.sdk.common

/**
 * A lock's operation result codes and the groups they fall in: 0x00-0x0F accepted, 0x10-0x1F
 * rejected, anything else unknown.
 */
object OpResult {
    /** The lock accepted the key and opened. */
    const val OPENED = 0x00

    /** The lock refused the key. */
    const val REFUSED = 0x10

    enum class Group { ACCEPTED, REJECTED, UNKNOWN }

    @JvmStatic
    fun getGroup(opResult: Int): Group = when (opResult) {
        in 0x00..0x0F -> Group.ACCEPTED
        in 0x10..0x1F -> Group.REJECTED
        else -> Group.UNKNOWN
    }
}
