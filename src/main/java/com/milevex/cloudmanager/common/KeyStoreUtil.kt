/*
 * Stores keys in the Android Keystore under aliases, with two kinds of key: AES-GCM secret keys
 * for encrypt and decrypt, and EC key pairs for sign and verify. A single instance, created on
 * first use, holds one loaded KeyStore. Every operation looks up its key by alias, so the matching
 * generate method must already have run for that alias. encrypt returns the IV and ciphertext
 * under "iv" and "encrypted", which is the shape decrypt reads. The Base64 helpers turn those
 * bytes into strings and back.
 */
package com.milevex.cloudmanager.common

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

/**
 * 数据加密、签名、密钥生成
 * @note 生成的密钥只能存放在安全设备中，并通过相关的算法使用
 */
class KeyStoreUtil private constructor() {

    /**
     * The Android Keystore must be loaded before any entry can be read, and it takes no stream or
     * password.
     */
    private val ks: KeyStore = KeyStore.getInstance(TYPE).apply { load(null) }

    companion object {
        fun get() = Holder.instance

        private const val TYPE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ALGORITHM = "SHA256withECDSA"
    }

    /**
     * getEntry returns null for an unknown alias, and an alias holding a key pair fails this cast;
     * either case throws, and the callers' runCatching blocks catch it.
     */
    private fun getSecretKeyEntry(alias: String): KeyStore.SecretKeyEntry {
        return ks.getEntry(alias, null) as KeyStore.SecretKeyEntry
    }

    private fun getPrivateKeyEntry(alias: String): KeyStore.PrivateKeyEntry {
        return ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    fun containsAlias(alias: String): Boolean = ks.containsAlias(alias)

    fun generateSecretKey(alias: String) {

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, TYPE
        )
        val builder = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // Randomized encryption stops callers from supplying their own IV, so encrypt lets the
            // cipher pick the IV and returns it.
            setRandomizedEncryptionRequired(true)
        }
        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    fun generateKeyPair(alias: String) {

        KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, TYPE
        ).apply {
            val builder = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).apply {
                // SHA-256 has to be allowed here, because sign and verify use SHA256withECDSA.
                setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA512
                )
            }
            initialize(builder.build())
            generateKeyPair()
        }
    }

    fun deleteAlias(alias: String) {
        ks.deleteEntry(alias)
    }

    /**
     * Returns null on any failure, such as a missing alias or an alias that holds a secret key.
     */
    fun sign(dataToSign: ByteArray, alias: String): ByteArray? {
        kotlin.runCatching {
            val entry = getPrivateKeyEntry(alias)
            val signature = Signature.getInstance(ALGORITHM).apply {
                initSign(entry.privateKey)
                update(dataToSign)
            }
            return signature.sign()
        }.onFailure { it.printStackTrace() }
        return null
    }

    /**
     * Checks the signature against the certificate stored with the alias that signed the data. Any
     * exception counts as false.
     */
    fun verify(dataToVerify: ByteArray, signedData: ByteArray, alias: String): Boolean {
        kotlin.runCatching {
            val entry = getPrivateKeyEntry(alias)
            val signature = Signature.getInstance(ALGORITHM).apply {
                initVerify(entry.certificate)
                update(dataToVerify)
            }
            return signature.verify(signedData)
        }.onFailure { it.printStackTrace() }
        return false
    }

    /**
     * On failure the map comes back empty rather than null, so callers must check that both keys
     * are present.
     */
    fun encrypt(originalData: ByteArray, alias: String): HashMap<String, ByteArray> {
        val encryptionMap = HashMap<String, ByteArray>()
        kotlin.runCatching {
            val entry = getSecretKeyEntry(alias)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, entry.secretKey)
            }
            // The IV is read after init because the cipher generated it, and decrypt needs the
            // same value.
            val iv = cipher.iv
            val encryptData = cipher.doFinal(originalData)
            encryptionMap["iv"] = iv
            encryptionMap["encrypted"] = encryptData
        }.onFailure { it.printStackTrace() }
        return encryptionMap
    }

    fun decrypt(map: HashMap<String, ByteArray>, alias: String): ByteArray? {
        kotlin.runCatching {
            val iv = map["iv"]
            val encrypted = map["encrypted"]
            val entry = getSecretKeyEntry(alias)
            // 128 is the GCM tag length in bits. doFinal checks the tag, so altered data or the
            // wrong key ends in null.
            val spec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, entry.secretKey, spec)
            }
            return cipher.doFinal(encrypted)
        }.onFailure { it.printStackTrace() }
        return null
    }

    /**
     * NO_WRAP keeps the output on one line with no line breaks. The decode helper uses the same
     * flag.
     */
    fun encodeBytesToStringUseBase64(bytesToEncode: ByteArray): String =
        Base64.encodeToString(bytesToEncode, Base64.NO_WRAP)

    fun decodeStringToBytesUseBase64(stringToDecode: String): ByteArray =
        Base64.decode(stringToDecode, Base64.NO_WRAP)

    /**
     * The instance is created once, on the first call to get().
     */
    private object Holder {
        val instance = KeyStoreUtil()
    }
}
