/*
 * Parses a hex string into a mutable map of key tags through TagCodec and re-encodes that map on
 * demand in buildHexData. The map is shared with subclasses; updateKeyTag replaces a tag by its
 * identifier, and tags and tagSet expose the live map rather than a copy, so changes made through
 * them alter later encoding.
 */
package com.oblevex.justinmobile.obscured

import android.text.TextUtils
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.exceptions.JustinException

@OpenForTesting
abstract class KeyTagSet(
    hexData: String
) {
    internal val keyTags: MutableMap<KeyTagIdentifier, KeyTag>
    private val AUTHENTICATION_LENGTH: Byte = 32

    init {
        val data = try {
            HexUtils.toBytes(hexData)
        } catch (e: java.lang.IllegalArgumentException) {
            // Malformed hex is reported as JustinException(402) instead of the conversion's
            // IllegalArgumentException.
            throw JustinException(402)
        }
        keyTags = TagCodec.decode(data).toMutableMap()
    }

    fun buildHexData(): String {
        return TagCodec.encode(keyTags)
    }

    internal fun containsKeyTag(tagId: KeyTagIdentifier): Boolean {
        return keyTags.containsKey(tagId)
    }

    /**
     * Two sets are equal when they are the same subclass and hold the same identifiers; tag
     * contents are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeyTagSet
        return keyTags.keys == other.keyTags.keys
    }

    internal fun getKeyTag(tagId: KeyTagIdentifier): KeyTag? {
        return keyTags[tagId]
    }

    internal val tagSet: MutableSet<KeyTagIdentifier>
        get() = keyTags.keys

    override fun hashCode(): Int {
        return keyTags.keys.hashCode()
    }

    fun isValid(): Boolean {
        val uid = KeyTagIdentifier(DefaultKeyTags.uidTagId())
        val secret = KeyTagIdentifier(DefaultKeyTags.secretTagId())

        // The uid tag must be valid hex of exactly 32 characters; the secret tag only needs to be
        // non-empty valid hex.
        return (keyTags.containsKey(uid)
                && !TextUtils.isEmpty(keyTags[uid]!!.hexData)
                && HexUtils.isValidHex(keyTags[uid]!!.hexData)
                && keyTags[uid]!!.hexData.length == AUTHENTICATION_LENGTH.toInt()
                && keyTags.containsKey(secret)
                && !TextUtils.isEmpty(keyTags[secret]!!.hexData)
                && HexUtils.isValidHex(keyTags[secret]!!.hexData))
    }

    internal fun updateKeyTag(tag: KeyTag) {
        keyTags[tag.identifierValue] = tag
    }

    internal val tags: Map<KeyTagIdentifier, KeyTag>
        get() = keyTags
}
