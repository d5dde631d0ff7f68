/*
 * Pairs primitive content with code 0 and constructed content with code 1.
 */
package com.oblevex.justinmobile.obscured

enum class TagContentType(val contentType: Byte) {
    Primitive(0.toByte()),
    Constructed(0x1.toByte())
}
