/*
 * Writes an updated digital key to the SDK's info log as the hex that buildHexData gives, under
 * the tag DigitalKeyEvents.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Records digital-key events in the SDK's log.
 */
object DigitalKeyEvents {
    private val logger = LoggerFactory.getLogger(DigitalKeyEvents::class.java)

    fun notifyUpdated(digitalKey: DigitalKey) {
        logger.info("Digital key updated: ${digitalKey.buildHexData()}")
    }
}
