/*
 * Stand-in for the phone's Android keystore provider, which Robolectric lacks: the "AndroidKeyStore"
 * KeyStore and AES KeyGenerator, keeping generated keys in memory by their KeyGenParameterSpec
 * alias. The example and the tests install it, as the phone's platform would.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        /**
         * Keys live only in this process's memory, unlike the phone's keystore, which keeps them
         * across restarts.
         */
        private val keys = mutableMapOf<String, SecretKey>()

        /** Installs the provider once per process. */
        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) {
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the keystore's KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the keystore's KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec!!
            // The key comes from the default AES generator, so its bytes are readable through
            // getEncoded and the spec's purposes and modes are not enforced. Keys from the phone's
            // keystore stay inside it and expose no encoded bytes.
            val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
