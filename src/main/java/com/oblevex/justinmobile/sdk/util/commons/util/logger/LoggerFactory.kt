/*
 * Hands out loggers whose debug, info, warn and error calls go straight to android.util.Log's d,
 * i, w and e, tagged with the simple name of the class given; each getLogger call builds a new
 * logger.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

interface ILogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String, throwable: Throwable)
}

/**
 * Gives loggers that write to android.util.Log under the class's simple name.
 */
object LoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>): ILogger = object : ILogger {
        // The tag is fixed once, when the logger is made, so every message from one logger carries
        // the same tag.
        private val tag = clazz.simpleName

        override fun debug(message: String) {
            Log.d(tag, message)
        }

        override fun info(message: String) {
            Log.i(tag, message)
        }

        override fun warn(message: String) {
            Log.w(tag, message)
        }

        override fun error(message: String, throwable: Throwable) {
            Log.e(tag, message, throwable)
        }
    }
}
