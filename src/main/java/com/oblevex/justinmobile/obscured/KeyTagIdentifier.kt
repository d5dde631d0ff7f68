package com.oblevex.justinmobile.obscured

/**
 * Names a key tag: its first byte without the content-type bit (see [TagCodec]).
 */
data class KeyTagIdentifier(val id: Int) {
    override fun toString(): String = "%02X".format(id)
}
