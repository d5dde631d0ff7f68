package com.elririx.claysdk.api

/**
 * The Clay SDK, as [ClaySDK.init] gives it. Failures are thrown as
 * [com.elririx.claysdk.api.error.ClayException].
 */
interface IClaySDK {
    /**
     * @return this installation's public key, Base64 of its DER form
     */
    fun getPublicKey(): String

    /**
     * Opens a lock over Bluetooth LE with a digital key from the backend (Base64, signed and
     * encrypted for this installation); the lock's answer reaches [callback].
     */
    fun sendDigitalKey(key: String, callback: IDigitalKeyCallback)

    /**
     * Offers the digital key to a lock's NFC reader; the reader's answer reaches [callback].
     */
    fun initializeHCEService(key: String, callback: IDigitalKeyCallback)
}
