package com.oblevex.justinmobile.sdk.common

/**
 * What a lock tells of the key it wants: its key id and key data, either of which may be missing.
 */
data class DigitalKeyRetrieveParams(val id: String?, val data: String?)
