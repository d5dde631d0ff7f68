package com.oblevex.justinmobile.obscured

import java.io.ByteArrayOutputStream

/**
 * One request of a write: [data] and its [offset] in the message it belongs to.
 */
class BleWriteRequest(val offset: Long, val data: ByteArray)

/**
 * Frames the writes to the lock's write characteristic (B6E60003-E2E3-BC82-4C72-929D0D29CA17).
 * A write is a list of requests, each written as its offset (2 bytes, big-endian), the length of
 * its data (1 byte) and its data. The first write of a connection selects the app protocol: one
 * request, offset 0, data 01.
 */
internal object PayloadEncoder {
    fun encode(requests: List<BleWriteRequest>): ByteArray {
        val out = ByteArrayOutputStream()
        requests.forEach {
            out.write((it.offset shr 8).toInt() and 0xFF)
            out.write(it.offset.toInt() and 0xFF)
            out.write(it.data.size)
            out.write(it.data)
        }
        return out.toByteArray()
    }
}
