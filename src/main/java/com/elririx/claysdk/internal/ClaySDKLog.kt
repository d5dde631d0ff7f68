package com.elririx.claysdk.internal

import android.util.Log

internal object ClaySDKLog {
    fun logError(tag: String, ex: Exception) {
        Log.e(tag, ex.message, ex)
    }
}
