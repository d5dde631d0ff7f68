package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Sends a key to a lock of key protocol version 0001 and reports the lock's answer.
 *
 * The key's bytes, passed through the key store, go to B6E60003-E2E3-BC82-4C72-929D0D29CA17 as
 * one message: one [PayloadEncoder] request a write, each write after the previous one finished,
 * with [FRAME] bytes at their offsets; the first shorter request (empty if need be) ends it.
 * The lock answers with a notification on B6E60002-E2E3-BC82-4C72-929D0D29CA17: byte 0 is the
 * operation result (see OpResult), the rest its audit-trail events, kept as hex.
 */
class BleKeyHandler internal constructor(
    private val keyStore: ByteTransformer,
    private val service: JustinBleService,
    private val connection: BleConnection
) {
    private val logger = LoggerFactory.getLogger(BleKeyHandler::class.java)
    private val frames = ArrayDeque<ByteArray>()
    private var answered = false

    /** A key the lock has not answered may be sent again. */
    val isRetryAllowed: Boolean
        get() = !answered

    fun start(digitalKey: DigitalKey) {
        val message = keyStore.transform(HexUtils.toBytes(digitalKey.buildHexData()))
        for (offset in 0..message.size step FRAME) {
            val data = message.copyOfRange(offset, minOf(offset + FRAME, message.size))
            frames.add(PayloadEncoder.encode(listOf(BleWriteRequest(offset.toLong(), data))))
        }
        service.keyHandler = this
        sendNext()
    }

    /** Writes the next frame, if any is left; called again when a write has finished. */
    fun sendNext() {
        val frame = frames.removeFirstOrNull() ?: return
        val characteristic = service.supportedGattServices!![0].getCharacteristic(WRITE_UUID)
        characteristic.value = frame
        service.writeCharacteristic(characteristic)
    }

    /** Takes the lock's answer: the session ends with its result. */
    fun onNotification(value: ByteArray) {
        answered = true
        connection.isRunning = false
        service.reset()
        val result = JustinResult.fromAnswer(value)
        logger.debug("Lock answered: $result")
        service.callback.onSuccess(result)
    }

    private companion object {
        const val FRAME = 16
        val WRITE_UUID: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
    }
}
