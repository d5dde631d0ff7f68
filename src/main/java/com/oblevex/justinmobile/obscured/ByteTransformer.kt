/*
 * Declares a one-method interface that maps a byte array to another, so it can be written as a
 * lambda.
 */
package com.oblevex.justinmobile.obscured

fun interface ByteTransformer {
    fun transform(input: ByteArray): ByteArray
}
