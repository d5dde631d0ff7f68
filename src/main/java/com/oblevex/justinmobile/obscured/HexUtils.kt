package com.oblevex.justinmobile.obscured

object HexUtils {
    private const val DIGITS = "0123456789ABCDEF"

    /**
     * Upper-case hex, two digits per byte.
     */
    @JvmStatic
    fun toHex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        bytes.forEach { append(DIGITS[it.toInt() shr 4 and 0xF]).append(DIGITS[it.toInt() and 0xF]) }
    }

    @JvmStatic
    fun isValidHex(hex: String): Boolean = hex.length % 2 == 0 && hex.all { Character.digit(it, 16) >= 0 }

    /**
     * @throws IllegalArgumentException when [hex] is not an even run of hex digits
     */
    @JvmStatic
    fun toBytes(hex: String): ByteArray {
        require(isValidHex(hex)) { "Not hex: $hex" }
        return ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
