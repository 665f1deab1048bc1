package de.norlevo.octoapp.engine.utils

import io.ktor.client.request.forms.InputProvider
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val GcmTagBits = 128
    private const val Pbkdf2Iterations = 10_000
    private const val Pbkdf2KeyBits = 256

    /**
     * AES in GCM mode; the result is the cipher text followed by the 16 byte tag.
     */
    fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        aesGcm(Cipher.ENCRYPT_MODE, key, iv, data)

    /**
     * Inverse of [aesGcmEncrypt]; throws if the data was altered or the key or iv differ.
     */
    fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        aesGcm(Cipher.DECRYPT_MODE, key, iv, data)

    private fun aesGcm(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GcmTagBits, iv))
            doFinal(data)
        }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * A 256 bit key from PBKDF2 with HMAC-SHA256. The password is taken as UTF-8 text.
     */
    fun pbkdf2(password: ByteArray, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.decodeToString().toCharArray(), salt, Pbkdf2Iterations, Pbkdf2KeyBits))
        .encoded

    /**
     * Reads the input once: its MD5 as lowercase hex and its size in bytes.
     */
    fun computeMD5HexAndSize(input: InputProvider): Pair<String, Long> {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(64 * 1024)
        var size = 0L
        input.block().use { source ->
            while (true) {
                val read = source.readAtMostTo(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                size += read
            }
        }
        return digest.digest().toHexString() to size
    }
}
