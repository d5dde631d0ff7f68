/*
 * Stand-in for the de.kisi.android.st2u library, which no registry serves: only the members that
 * SecureUnlockService calls, written from its callers. It answers a SELECT with OK and any other
 * command with an HMAC-SHA256 of the command under the login's key.
 */
package de.kisi.android.st2u

import android.content.Context
import android.util.Log
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class Login(val id: Int, val token: String, val key: String, val certificate: String)

data class UnlockError(val message: String)

class SecureUnlock private constructor(
    private val organizationId: Int,
    private val debug: Boolean,
    private val loginProvider: (Int) -> Maybe<Login>,
    private val onError: (UnlockError) -> Unit
) {
    companion object {
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NO_LOGIN = byteArrayOf(0x69, 0x82.toByte())

        fun with(
            organizationId: Int,
            debug: Boolean,
            context: Context,
            loginProvider: (Int) -> Maybe<Login>,
            onError: (UnlockError) -> Unit
        ): SecureUnlock = SecureUnlock(organizationId, debug, loginProvider, onError)
    }

    /**
     * Answers one command APDU on the I/O scheduler, as the reader's link must not wait on the
     * main thread.
     */
    fun handle(apdu: ByteArray): Single<ByteArray> = Single.defer<ByteArray> {
        if (debug) Log.d("SecureUnlock", "command of ${apdu.size} bytes")
        if (apdu.size >= 2 && apdu[0] == 0x00.toByte() && apdu[1] == 0xA4.toByte()) {
            return@defer Single.just(OK)
        }
        loginProvider(organizationId)
            .map { login ->
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(login.key.toByteArray(), "HmacSHA256"))
                mac.doFinal(apdu) + OK
            }
            .switchIfEmpty(Single.fromCallable {
                onError(UnlockError("No login for organization $organizationId"))
                NO_LOGIN
            })
    }.subscribeOn(Schedulers.io())
}
