package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.JustinBleService

/**
 * The lock's key protocol versions that the session speaks: only "0001", sent by [BleKeyHandler].
 */
internal object ProtocolValidator {
    private const val VERSION_0001 = "0001"

    fun isSupported(version: String) = version == VERSION_0001

    /**
     * The key handler for [version], or null when none speaks it. Version 0001 needs no more of
     * the key than the session gives its handler, so [keyRetriever] is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createKeyHandler(
        version: String, keyStore: ByteTransformer, service: JustinBleService,
        keyRetriever: IJustinBleDigitalKeyRetriever, connection: BleConnection
    ): BleKeyHandler? = if (isSupported(version)) BleKeyHandler(keyStore, service, connection) else null
}
