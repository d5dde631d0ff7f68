package com.oblevex.justinmobile.sdk.exceptions

/**
 * An error of the JustIN SDK, identified by its code (for example 402: no valid digital key).
 */
class JustinException(val errorCode: Int) : Exception("JustIN error $errorCode")
