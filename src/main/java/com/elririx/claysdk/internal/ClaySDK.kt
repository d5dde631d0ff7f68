package com.elririx.claysdk.internal

import android.content.Context
import android.util.Base64
import com.elririx.claysdk.api.IClaySDK
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.internal.shared_preferences.ISharedPreferences
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.IJustinHceDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.hce.JustinHce
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import com.virgilsecurity.sdk.crypto.VirgilKeyPair
import com.virgilsecurity.sdk.crypto.VirgilPublicKey
import com.virgilsecurity.sdk.crypto.exceptions.CryptoException
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException
import java.util.LinkedList

/**
 * This class represents internal implementation for SDK initialization.
 * Implementation of IClaySDK interface
 * @property mContext is needed for initialization of Android BLE controller
 * @param mCrypto contains up logic for public/private key decryption
 * @param mSharedPreferences is needed for saving & fetching private key
 * @param apiKey is needed to verify authenticity and validity of the product
 * @property mInstallationUID is needed for verify authenticity & saving private key
 */
internal class ClaySDK(
        private val mContext: Context,
        private val mCrypto: VirgilCrypto,
        private val mSharedPreferences: ISharedPreferences,
        apiKey: String?,
        private val mInstallationUID: String
) : IClaySDK {

    companion object {

        /**
         * Splits the decoded payload on the signature separator. Part 0 is the signature and part
         * 1 is the signed message; any further parts are ignored.
         */
        private fun extractSignature(response: ByteArray): MutableList<ByteArray> {
            val signatureBytes: MutableList<ByteArray> = LinkedList()
            // Bytes pass through a String only so split can be used. The parts come back
            // byte-for-byte only if this charset maps every byte to one char and back.
            val signatureString = String(response, Config.getStandardCharsetISO())
            val signatureKey = String(Config.CUSTOM_PARAM_KEY_SIGNATURE, Config.getStandardCharsetISO())
            // The separator is used as a regex pattern. Dropping trailing empty pieces means a
            // payload like "sig<separator>" yields one part and is rejected.
            val responses = signatureString.split(signatureKey.toRegex()).dropLastWhile { it.isEmpty() }

            if (responses.size < 2) {
                throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
            }
            signatureBytes.add(responses[0].toByteArray(Config.getStandardCharsetISO()))
            signatureBytes.add(responses[1].toByteArray(Config.getStandardCharsetISO()))

            return signatureBytes
        }

        /**
         * Upper-case hex digits used by toHex
         */
        private val DIGITS = charArrayOf(
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E',
            'F'
        )
    }


    /**
     * Object is responsible to connect with Salto API
     */
    private var mDeviceManager: JustinBle? = null

    /**
     * Object is responsible for verifying base64 api key signature with source public key
     */
    private var apiPublicKey: VirgilPublicKey


    /**
     * Order matters: the installation key is stored before the apiKey is checked, so a private key
     * exists even when construction then fails.
     */
    init {

        try{
            this.savePrivateKeyFor(this.mInstallationUID)
            if(apiKey.isNullOrEmpty()){
                throw ClayException(ClayErrorCode.EMPTY_API_PUBLIC_KEY)
            }
            this.apiPublicKey = this.mCrypto.importPublicKey(apiKey.decode())
        }catch(ex: Exception){
            // Every failure above, including EMPTY_API_PUBLIC_KEY and key-storage errors, is
            // reported as INVALID_API_PUBLIC_KEY.
            throw ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY)
        }
    }

    /**
     * Function responsible to save private key for installation
     * @param installationId for a given key.
     */
    private fun savePrivateKeyFor(installationId: String){
        try {
            // A key is generated only when none is stored (null), so repeated construction keeps
            // the same key pair. An empty stored value is kept and later makes fetchKeyPair throw
            // PRIVATE_KEY_IS_EMPTY.
            if(this.mSharedPreferences.getPrivateKey(installationId) == null) {
                // Only the private key is persisted. The public key is re-derived from it in
                // fetchKeyPair.
                val keyPair = this.mCrypto.generateKeyPair()
                val privateKeyBase64 = Base64.encodeToString(
                    this.mCrypto.exportPrivateKey(keyPair.privateKey),
                    Base64.DEFAULT
                )
                this.mSharedPreferences.savePrivateKey(privateKeyBase64, installationId)
            }
        }catch(ex: Exception){
            throw ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY)
        }
    }

    /**
     * Function is responsible for verifying base64 digital key signature with virgil public key
     * @param digitalKey is base64 digital key that will be verified
     * @throws ClayException if signature is not verified.
     * @return ByteArray of digital key, still encrypted for the installation's private key.
     */
    private fun getBase64For(digitalKey: String): ByteArray {
        try {
            val signatureAsBytes = digitalKey.decode()
            // extractSignature throws INVALID_DIGITAL_KEY itself when the separator is missing.
            // That ClayException passes through the catches below unchanged.
            val digitalKeyParts = ClaySDK.extractSignature(signatureAsBytes)
            if(digitalKeyParts.size < 2) {
                throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
            }
            val signature = digitalKeyParts[0]
            val message = digitalKeyParts[1]
            // The signature is checked against the key imported from apiKey. Only the message part
            // is returned, and it is still encrypted.
            val isVerified: Boolean = mCrypto.verifySignature(signature, message, this.apiPublicKey)
            if(isVerified){
                return message
            }else{
                throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
            }
        }catch (ex: IllegalArgumentException){
            throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        }catch (ex: VerificationException){
            throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        }
    }

    /**
     * Function responsible to decrypt digitalKey content with supplied private key
     * @param base64Decode is encrypted base64 digital key
     * @param privateKey is valid, verified private key, which is should be used for decrypting base64 array
     * @return String which represents the decrypted array as hex.
     */
    private fun getHexKey(base64Decode: ByteArray, privateKey:VirgilKeyPair): String {
        val decryptionResult: ByteArray
        try {
            decryptionResult = this.mCrypto.decrypt(base64Decode, privateKey.privateKey)
        }catch (ex: Exception){
            throw ClayException(ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED)
        }
        return decryptionResult.toHex()
    }

    /**
     * One of SDK implementation of IClaySDK interface.
     * Company side, will provide call of the way in Mobile Application
     * @throws ClayException will throw when some error occurred within implementation SDK.
     * @return public key, stored in a keychain, for given device in Base64DER format as string representation.
     */
    override fun getPublicKey(): String {
        try{
            val keyPair = this.fetchKeyPair()
            // Base64.DEFAULT inserts a line break every 76 chars and a trailing newline. The value
            // stays the same while the stored private key is unchanged.
            return Base64.encodeToString(this.mCrypto.exportPublicKey(keyPair.publicKey), Base64.DEFAULT)
        }catch (ex: CryptoException){
            throw ClayException(ClayErrorCode.INVALID_PRIVATE_KEY)
        }
    }

    /**
     * One of SDK implementation function of IClaySDK interface.
     * Company side, will provide call of the way in Mobile Application
     * @param key is one of main pillars in SDK implementation. It the BASE64 encrypted digital key
     * @param callback is representation of callback function instance
     */
    override fun sendDigitalKey(key: String, callback: IDigitalKeyCallback) {
        // Verification and decryption run synchronously and throw here before any BLE work starts.
        // Lock results arrive later through the callback.
        startSendingKey(this.getDigitalKey(key), callback)
    }

    override fun initializeHCEService(key: String, callback: IDigitalKeyCallback) {
        initializeNFCDoorOpeningService(this.getDigitalKey(key), callback)
    }

    /**
     * Function responsible to convert base64 digital key into valid, verified and decrypted digital key object
     * @param digitalKey representation of base64 string from backend side
     * @throws ClayException will throw if any exception occurred with some specific error code inside
     * @return DigitalKey which will be used as a main pillar of key opening within third party library
     */
    private fun getDigitalKey(digitalKey: String): DigitalKey {
        // The signature is verified before decryption, so a payload that fails verification never
        // reaches the private key.
        val base64Decode = this.getBase64For(digitalKey)
        // Private key which should be used to decrypt digital string
        val privateKey = this.fetchKeyPair()
        val hexKey = this.getHexKey(base64Decode, privateKey)
        var saltoKey: DigitalKey
        try {
            saltoKey = DigitalKey(hexKey)
        }catch (ex: Exception){
            throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
        }
        // A key that parses but fails isValid is rejected with the same code as one that cannot be
        // parsed.
        if(saltoKey.isValid()) {
            return saltoKey
        }
        else{
            throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
        }
    }

    /**
     * Function is responsible for BLE scenario of communication with Salto library
     * @param saltoKey is the main pillar of opening door scenario
     * @param callback is representation of callback function instance
     * @throws ClayException will throw a specific exception with specific error code.
     */
    private fun startSendingKey(saltoKey: DigitalKey, callback: IDigitalKeyCallback) {
        // The BLE manager is created once and reused for later sends. A JustinException from
        // getInstance leaves it null, so the next call tries again.
        if (mDeviceManager == null) {
            mDeviceManager = try{
                JustinBle.getInstance(mContext)
            } catch (error: JustinException) {
                throw ClayException(error)
            }
        }

        try {
            mDeviceManager?.startUnlocking(
                object : IJustinBleDigitalKeyRetriever {
                    // Returns the same pre-verified key whatever the lock requests.
                    override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                        return saltoKey
                    }
                },
                BLEDiscoveryCallback(callback)
            )
        }catch (ex: Exception){
            // Any error while starting the unlock becomes INTERNAL_ERROR.
            throw ClayException(ClayErrorCode.INTERNAL_ERROR)
        }
    }

    /**
     * Function responsible to initialize HCE component and handle scenario of work with detached key opening service
     * @param saltoKey is representation of digital key
     * @param callback is representation of callback function instance
     * @throws ClayException will throw a specific exception with specific error code.
     */
    private fun initializeNFCDoorOpeningService(saltoKey: DigitalKey, callback: IDigitalKeyCallback) {
        try {
            JustinHce.initialize(
                mContext,
                object : IJustinHceDigitalKeyRetriever {
                    override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                        // Notify the client that a lock asked for the key.
                        callback.onLockFound()
                        // Give the obtained digital key to the SDK.
                        return saltoKey
                    }
                },
                HCEDiscoveryCallback(callback),
                false
            )
        }catch (ex: Exception){
            // Library errors are reported through the callback with their own error code, not
            // thrown. Any other failure throws INTERNAL_ERROR.
            when (ex) {
                is JustinException -> callback.onFailure(ClayException(ClayErrorCode.forInt(ex.errorCode)))
                else -> throw ClayException(ClayErrorCode.INTERNAL_ERROR)
            }
        }
    }

    /**
     * Function responsible for fetching private key for a given device
     * @throws ClayException will throw if private key is null or if one error occurred
     * @return VirgilKeyPair pair of Private & Public keys
     */
    private fun fetchKeyPair(): VirgilKeyPair {
        // A missing key and an empty key give distinct codes: PRIVATE_KEY_IS_NULL and
        // PRIVATE_KEY_IS_EMPTY.
        val privateKey = this.mSharedPreferences.getPrivateKey(mInstallationUID)
        return if (privateKey != null) {
            if(privateKey.isNotEmpty()) {
                val decodedKey: ByteArray = Base64.decode(privateKey.toByteArray(), Base64.DEFAULT)
                try{
                    // Returns the full pair, with the public key derived from the stored private
                    // key.
                    this.mCrypto.importPrivateKey(decodedKey)
                }catch (ex: Exception){
                    throw ClayException(ClayErrorCode.INVALID_PRIVATE_KEY)
                }
            }else{
                throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_EMPTY)
            }
        }else{
            throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_NULL)
        }
    }

    /**
     * Decodes a Base64 string into a ByteArray
     */
    private fun String.decode(): ByteArray = Base64.decode(this, Base64.DEFAULT)

    /**
     * Converts a ByteArray into an upper-case hex string
     */
    private fun ByteArray.toHex(): String {
        // Produces two hex chars per byte, e.g. bytes [0x0A, 0xFF] become "0AFF".
        val result = StringBuilder((size * 2))

        forEach {
            val octet = it.toInt()
            // Masking with 0xF0 before the shift drops the sign bits that toInt adds. Byte 0xFF
            // becomes -1, and -1 and 0xF0 is 0xF0, which shifts to 15, giving 'F'.
            val firstIndex = (octet and 0xF0).ushr(4)
            val secondIndex = octet and 0x0F
            result.append(DIGITS[firstIndex])
            result.append(DIGITS[secondIndex])
        }
        return result.toString()
    }
}
