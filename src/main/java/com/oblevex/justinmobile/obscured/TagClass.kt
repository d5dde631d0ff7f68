/*
 * Maps the four tag classes to the codes 0 to 3.
 */
package com.oblevex.justinmobile.obscured

enum class TagClass(val classType: Byte) {
    Universal(0.toByte()),
    Application(0x1.toByte()),
    ContextSpecific(0x2.toByte()),
    Private(0x3.toByte())
}
