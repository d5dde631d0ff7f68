package com.elririx.claysdk.api.error

import com.oblevex.justinmobile.sdk.exceptions.JustinException

class ClayException(val errorCode: ClayErrorCode) : Exception("${errorCode.name} (${errorCode.code})") {
    constructor(ex: JustinException) : this(ClayErrorCode.forInt(ex.errorCode))
}
