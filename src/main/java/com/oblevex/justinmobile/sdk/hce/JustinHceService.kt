package com.oblevex.justinmobile.sdk.hce

import android.app.KeyguardManager
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateRegistry
import com.oblevex.justinmobile.obscured.DigitalKeyUpdateListener
import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Answers a lock's NFC reader with the digital key from [JustinHceBase.getKeyRetriever] and reports
 * the reader's result through [JustinHceBase.getResultCallback]. The commands (CLA, INS, P1, P2,
 * Lc, data), each answered with 90 00 unless said otherwise:
 *
 * - SELECT `00 A4 04 00`, data the AID F0 4A 55 53 54 49 4E (res/xml/justin_apdu_service.xml);
 * - GET KEY `80 10 00 00`, data the lock's key id (may be empty): answered with the key's bytes
 *   and 90 00; 69 82 and a failure (401) while the phone is locked and an unlock is required;
 * - RESULT `80 20 00 00`, data the operation result (one byte) then the audit-trail events;
 * - UPDATE `80 30 00 00`, before RESULT, data the lock's updated key tags, merged into the key
 *   (read-write mode only, else 6D 00).
 *
 * While the HCE backend is disabled or no key retriever is set, every command gets 6A 82. The reader
 * going away after GET KEY and before RESULT is a failure (406).
 */
class JustinHceService : HostApduService() {

    companion object {
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val SECURITY_NOT_SATISFIED = byteArrayOf(0x69, 0x82.toByte())
        private val INS_NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)
        private const val INS_SELECT: Byte = 0xA4.toByte()
        private const val INS_GET_KEY: Byte = 0x10
        private const val INS_RESULT: Byte = 0x20
        private const val INS_UPDATE: Byte = 0x30
        private const val ERROR_DEVICE_LOCKED = 401
        private const val ERROR_READER_LOST = 406
    }

    private val logger = LoggerFactory.getLogger(JustinHceService::class.java)

    /** The key given to the reader and what it was asked for with, until the reader's result. */
    private var givenKey: DigitalKey? = null
    private var givenParams: DigitalKeyRetrieveParams? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val keyRetriever = JustinHceBase.getKeyRetriever()
        val resultCallback = JustinHceBase.getResultCallback()
        if (!BackendStateRegistry.isRunning(Backend.HCE) || keyRetriever == null || resultCallback == null) {
            return NOT_FOUND
        }
        val data = if (commandApdu.size > 5) commandApdu.copyOfRange(5, commandApdu.size) else ByteArray(0)
        return when (commandApdu[1]) {
            INS_SELECT -> OK
            INS_GET_KEY -> {
                if (JustinHceBase.isUnlockRequired && getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked) {
                    resultCallback.onFailure(JustinException(ERROR_DEVICE_LOCKED))
                    return SECURITY_NOT_SATISFIED
                }
                val params = DigitalKeyRetrieveParams(if (data.isEmpty()) null else HexUtils.toHex(data), null)
                val key = keyRetriever.retrieve(params)
                givenKey = key
                givenParams = params
                HexUtils.toBytes(key.buildHexData()) + OK
            }
            INS_RESULT -> {
                givenKey = null
                resultCallback.onSuccess(JustinResult.fromAnswer(data))
                OK
            }
            INS_UPDATE -> {
                val key = givenKey
                if (!JustinHceBase.isDigitalKeyInRWMode || key == null) {
                    return INS_NOT_SUPPORTED
                }
                (resultCallback as? DigitalKeyUpdateListener)
                    ?.onDigitalKeyUpdated(key.merge(DigitalKey(HexUtils.toHex(data))), givenParams!!)
                OK
            }
            else -> INS_NOT_SUPPORTED
        }
    }

    override fun onDeactivated(reason: Int) {
        logger.debug("onDeactivated: $reason")
        if (givenKey != null) {
            JustinHceBase.getResultCallback()?.onFailure(JustinException(ERROR_READER_LOST))
        }
        givenKey = null
        givenParams = null
    }
}
