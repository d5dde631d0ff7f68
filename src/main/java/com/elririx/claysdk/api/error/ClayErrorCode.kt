package com.elririx.claysdk.api.error

/**
 * The SDK's error codes: the JustIN SDK's codes that reach it (400-599), then its own.
 */
enum class ClayErrorCode(val code: Int) {
    CONNECTION_GENERAL(400),
    DEVICE_LOCKED(401),
    DIGITAL_KEY_NOT_FOUND(402),
    CONNECTION_LOST(406),
    LOCK_SERVICE_NOT_FOUND(409),
    UNSUPPORTED_PROTOCOL_VERSION(412),
    HCE_NOT_SUPPORTED(503),
    EMPTY_API_PUBLIC_KEY(1001),
    INVALID_API_PUBLIC_KEY(1002),
    INVALID_DIGITAL_KEY(1003),
    INVALID_BASE64_DIGITAL_KEY(1004),
    DIGITAL_KEY_DECRYPT_FAILED(1005),
    INVALID_PRIVATE_KEY(1006),
    PRIVATE_KEY_IS_EMPTY(1007),
    PRIVATE_KEY_IS_NULL(1008),
    INTERNAL_ERROR(1009);

    companion object {
        /**
         * The code with this number; [INTERNAL_ERROR] for a number the SDK does not know.
         */
        @JvmStatic
        fun forInt(code: Int): ClayErrorCode = values().firstOrNull { it.code == code } ?: INTERNAL_ERROR
    }
}
