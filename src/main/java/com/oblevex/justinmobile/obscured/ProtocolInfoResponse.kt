package com.oblevex.justinmobile.obscured

/**
 * The layouts of the lock's protocol info that a session reads: [VERSION_BLE_1] is the header
 * alone, [VERSION_BLE_2] may add the lock's key info.
 */
enum class ProtocolVersion { VERSION_BLE_1, VERSION_BLE_2 }

/**
 * The lock's protocol info, read from B6E60002-E2E3-BC82-4C72-929D0D29CA17 and given as the hex
 * of its bytes: chars 0-1 the info's [version] ("01"), chars 2-5 the lock's key protocol version
 * ([rawVersion], e.g. "0001"). With [ProtocolVersion.VERSION_BLE_2], more chars are the lock's
 * [keyInfo]: its key id (4 chars), then its key data (the rest).
 *
 * @throws IndexOutOfBoundsException when [data] is too short for the layout
 */
class ProtocolInfoResponse(data: String, layout: ProtocolVersion) {
    val version = data.substring(0, 2)
    val rawVersion = data.substring(2, 6)
    val keyInfo = if (layout == ProtocolVersion.VERSION_BLE_2 && data.length > 6) {
        KeyInfo(data.substring(6, 10), data.substring(10))
    } else {
        null
    }

    /** What the lock tells of the key it wants, for the key retriever. */
    class KeyInfo(val keyId: String, val keyData: String)
}
