/*
 * Derives a key with CryptoUtils.pbkdf2, encrypts a small JSON payload with aesGcmEncrypt and
 * checks the round trip through aesGcmDecrypt. It then checks that one changed byte makes
 * decryption fail with AEADBadTagException.
 */
package de.norlevo.octoapp.engine.utils

import javax.crypto.AEADBadTagException
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.Test

class CryptoUtilsTest {

    @Test
    fun `AES-GCM with a PBKDF2 key decrypts what it encrypted and rejects altered data`() {
        val key = CryptoUtils.pbkdf2("printer".encodeToByteArray(), "1.2.3".encodeToByteArray())
        // 32 bytes is a 256-bit AES key.
        assertEquals(32, key.size)
        // 12 bytes is the usual GCM nonce length.
        val iv = "abcdefghijkl".encodeToByteArray()
        val plain = """{"fcmToken":"t"}""".encodeToByteArray()

        val encrypted = CryptoUtils.aesGcmEncrypt(key, iv, plain)
        assertContentEquals(plain, CryptoUtils.aesGcmDecrypt(key, iv, encrypted))

        // Changing any ciphertext byte breaks the GCM tag check.
        encrypted[0] = (encrypted[0] + 1).toByte()
        assertFailsWith<AEADBadTagException> { CryptoUtils.aesGcmDecrypt(key, iv, encrypted) }
    }
}
