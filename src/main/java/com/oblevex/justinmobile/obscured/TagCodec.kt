package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import java.io.ByteArrayOutputStream

/**
 * Reads and writes a digital key's tags. A key is a run of tags, each:
 *
 * - byte 0: the tag's class ([TagClass], bits 7-6), content type ([TagContentType], bit 5) and
 *   number (bits 4-0); the tag's [KeyTagIdentifier] is this byte without bit 5;
 * - byte 1: the length n of what follows (0-255);
 * - n bytes: a primitive tag's data, or a constructed tag's [KeyTag.AccessFlag] mask (one byte)
 *   followed by its data.
 *
 * A primitive tag is a legacy tag with no flags; a constructed tag is not legacy and has its flags.
 */
internal object TagCodec {
    private const val CONTENT_TYPE_SHIFT = 5

    /**
     * @throws JustinException 402 when a tag runs past the end of [bytes]
     */
    fun decode(bytes: ByteArray): Map<KeyTagIdentifier, KeyTag> {
        val tags = LinkedHashMap<KeyTagIdentifier, KeyTag>()
        var offset = 0
        while (offset < bytes.size) {
            if (offset + 2 > bytes.size) throw JustinException(402)
            val head = bytes[offset].toInt() and 0xFF
            val end = offset + 2 + (bytes[offset + 1].toInt() and 0xFF)
            if (end > bytes.size) throw JustinException(402)
            val tagClass = TagClass.values().first { it.classType.toInt() == head shr 6 }
            val contentType = TagContentType.values().first { it.contentType.toInt() == head shr CONTENT_TYPE_SHIFT and 1 }
            val identifier = KeyTagIdentifier(tagClass.classType.toInt() shl 6 or (head and 0x1F))
            tags[identifier] = if (contentType == TagContentType.Primitive) {
                KeyTag(identifier, bytes.copyOfRange(offset + 2, end), null, true)
            } else {
                if (end == offset + 2) throw JustinException(402)
                val mask = bytes[offset + 2].toInt()
                val flags = KeyTag.AccessFlag.values().filter { mask and it.flagValue.toInt() != 0 }
                KeyTag(identifier, bytes.copyOfRange(offset + 3, end), flags, false)
            }
            offset = end
        }
        return tags
    }

    fun encode(tags: Map<KeyTagIdentifier, KeyTag>): String {
        val out = ByteArrayOutputStream()
        tags.values.forEach { tag ->
            val contentType = if (tag.isLegacyFlag) TagContentType.Primitive else TagContentType.Constructed
            out.write(tag.identifierValue.id or (contentType.contentType.toInt() shl CONTENT_TYPE_SHIFT))
            if (contentType == TagContentType.Primitive) {
                out.write(tag.rawData.size)
            } else {
                out.write(tag.rawData.size + 1)
                out.write(tag.flagList.orEmpty().fold(0) { mask, flag -> mask or flag.flagValue.toInt() })
            }
            out.write(tag.rawData)
        }
        return HexUtils.toHex(out.toByteArray())
    }
}
