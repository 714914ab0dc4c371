package com.ic.kgptf181.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA (PKCS#1 padding) with Base64 key text: X.509 public keys, PKCS#8 private keys.
 * Cipher text goes in and out as Base64 text.
 */
object RSAUtils {
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /** Encrypts the UTF-8 bytes of [plain] with the public key; throws when the key is unusable. */
    @JvmStatic
    fun encrypt(publicKey: String, plain: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Decrypts Base64 cipher text with the private key; "" when it can't be decrypted. */
    @JvmStatic
    fun decrypt(privateKey: String, cipherText: String): String {
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)))
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key) }
            String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
