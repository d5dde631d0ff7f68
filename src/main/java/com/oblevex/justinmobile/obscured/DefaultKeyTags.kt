package com.oblevex.justinmobile.obscured

/**
 * The tags every digital key has: the lock user's uid and the secret, both context-specific.
 */
object DefaultKeyTags {
    fun uidTagId(): Int = 0x81

    fun secretTagId(): Int = 0x82
}
