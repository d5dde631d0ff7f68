package com.oblevex.justinmobile.sdk.hce

/**
 * Like [JustinHce], but the lock's reader may also update the key (read-write mode); the merged
 * key reaches [IJustinHceResultWithDigitalKeyUpdatedCallbacks.onDigitalKeyUpdated].
 */
class JustinHceAdvanced internal constructor(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    resultCallbacks: IJustinHceResultWithDigitalKeyUpdatedCallbacks
) : JustinHceBase() {

    init {
        setUserApi(keyRetriever, resultCallbacks)
        isDigitalKeyInRWMode = true
    }
}
