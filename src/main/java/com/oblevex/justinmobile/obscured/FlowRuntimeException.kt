/*
 * An unchecked exception that carries only a message string.
 */
package com.oblevex.justinmobile.obscured

class FlowRuntimeException(message: String) : RuntimeException(message)
