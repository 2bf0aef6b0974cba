// Stand-in for the device's Android Keystore (Robolectric has none): an in-memory "AndroidKeyStore" JCA provider.
package ru.obsatec.keystore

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        putService(EngineService(this, "KeyStore", NAME) { MemoryKeyStore() })
        putService(EngineService(this, "KeyGenerator", "AES") { AesKeyGenerator() })
    }

    private class EngineService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Service(provider, type, algorithm, "${AndroidKeyStoreProvider::class.java.name}\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    /** Every KeyStore instance sees the same entries, as on a device. */
    private class MemoryKeyStore : KeyStoreSpi() {
        /**
         * Hands back the stored SecretKeySpec, so getEncoded gives the raw key bytes, whereas keys
         * from the device Keystore return null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            // Raw key bytes are stored as an AES key here, while the device Keystore rejects this
            // overload with UnsupportedOperationException.
            keys[alias] = SecretKeySpec(key, "AES") to Date()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not kept")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Takes the alias from android.security.keystore.KeyGenParameterSpec and stores the new key under it. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by reflection: under Robolectric the spec class may come from another class loader.
            val spec = params ?: return engineInit(random)
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            if (size > 0) bits = size
            engineInit(random)
        }

        /**
         * Generates a key even when init got no KeyGenParameterSpec, and then stores nothing,
         * while the device generator throws IllegalStateException if it was not initialised with
         * one.
         */
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(bits / 8).also(random::nextBytes)
            val key = SecretKeySpec(bytes, "AES")
            alias?.let { keys[it] = key to Date() }
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys: MutableMap<String, Pair<Key, Date>> = Collections.synchronizedMap(LinkedHashMap())

        /** Registers the provider once per JVM (a provider of another class loader is replaced). */
        @JvmStatic
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreProvider) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        /** Aliases currently held, for tests. */
        @JvmStatic
        fun aliases(): Set<String> = synchronized(keys) { keys.keys.toSet() }
    }
}
