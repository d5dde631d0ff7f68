/*
 * Holds one decoded key tag: its identifier, raw bytes, optional access flags and a legacy marker,
 * with read-only getters for the package while rawData stays mutable. Equality and hashing follow
 * content, so two tags whose byte arrays hold the same bytes match even when the arrays are
 * different objects.
 */
package com.oblevex.justinmobile.obscured

/**
 * This class encapsulates a tag number and its corresponding data.
 */
data class KeyTag(
        private val identifier: KeyTagIdentifier,
        internal var rawData: ByteArray,
        private val flags: List<AccessFlag>?,
        private val legacyTag: Boolean
) {

    internal val identifierValue: KeyTagIdentifier
        get() = this.identifier

    internal val flagList: List<AccessFlag>?
        get() = this.flags

    internal val isLegacyFlag: Boolean
        get() = this.legacyTag

    /**
     * Returns the hex string representation of [rawData]
     *
     * @return the data of the [KeyTag] as a hex string
     */
    val hexData: String
        get() = HexUtils.toHex(rawData)

    /**
     * Each flag value is a distinct single bit, from 0x20 down to 0x01, so several flags can be
     * combined into one byte.
     */
    enum class AccessFlag constructor(var flagValue: Byte) {
        WRITE_WITHOUT_SECURITY(0x20.toByte()),
        READ_WITHOUT_SECURITY(0x10.toByte()),
        WRITABLE(0x08.toByte()),
        READABLE(0x04.toByte()),
        REMOVE_IF_ABSENT(0x02.toByte()),
        OVERWRITE_IF_PRESENT(0x01.toByte())
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is KeyTag) {
            return false
        }

        if (identifier != other.identifier) {
            return false
        }

        if (!rawData.contentEquals(other.rawData)) {
            return false
        }

        // A null flag list only equals another null list; when both lists are present,
        // ListUtils.sameElements decides.
        if (flags == null != (other.flags == null)) {
            return false
        }

        if (flags != null && other.flags != null && !ListUtils.sameElements(flags, other.flags)) {
            return false
        }

        return if (legacyTag != other.legacyTag) {
            false
        } else true

    }

    override fun hashCode(): Int {
        var hash = identifier.hashCode()
        // contentHashCode makes the hash follow the bytes, in line with the contentEquals check in
        // equals.
        hash = hash * 31 + rawData.contentHashCode()
        hash = hash * 31 + if (flags == null) 0 else flags.hashCode()
        hash = hash * 31 + legacyTag.hashCode()
        return hash
    }

    override fun toString(): String {
        val tagStringBuilder = StringBuilder()

        // A tag with flags READABLE then WRITABLE prints as identifier-HEX (READABLE) (WRITABLE);
        // a null list adds nothing.
        tagStringBuilder.append("$identifier-${HexUtils.toHex(rawData)}")

        for (flag in flags.orEmpty()) {
            tagStringBuilder.append(" (" + flag.name + ")")

        }
        return tagStringBuilder.toString()
    }
}
