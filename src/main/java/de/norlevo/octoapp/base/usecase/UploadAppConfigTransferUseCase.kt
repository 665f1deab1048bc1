/*
 * Encrypts an exported app configuration with AES-GCM under a fresh random key and IV. It uploads
 * the IV followed by the ciphertext as one binary blob named by a random UUID, and returns an
 * import-settings URI carrying that UUID, the Base64 key and the comma-joined printer names. The
 * key is sent only inside the returned URI, never in the upload.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.engine.utils.CryptoUtils
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.encodeBase64
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class UploadAppConfigTransferUseCase(
    private val httpClient: HttpClient = AppConfigTransfer.httpClient
) : UseCase<ExportAppConfigUseCase.Result, String>() {

    companion object {
        private const val KEY_SIZE = 32
    }

    override suspend fun doExecute(param: ExportAppConfigUseCase.Result, logger: Logger): String {
        val id = Uuid.random().toString()
        val key = secureRandomBytes(KEY_SIZE)
        // The 12-byte IV becomes the leading slice of the uploaded blob, so a reader must split
        // off exactly 12 bytes before decrypting.
        val iv = secureRandomBytes(12)
        val encryptedData = CryptoUtils.aesGcmEncrypt(
            key = key,
            iv = iv,
            data = param.bytes,
        )

        logger.i("Encrypted ${encryptedData.size} bytes. iv=${iv.sum()} data=${encryptedData.encodeBase64()}")
        // The IV is prepended to the encrypted payload
        val data = iv + encryptedData

        logger.i("Uploading ${data.size} encrypted bytes with id=$id")
        val response = httpClient.post(
            "${AppConfigTransfer.storageUrl}?uploadType=media&name=$id"
        ) {
            contentType(ContentType.Application.OctetStream)
            setBody(data)
        }.body<JsonObject>()

        // A JSON response without a name field counts as a failed upload and aborts with an
        // exception.
        val fileName = response["name"]?.jsonPrimitive?.content
            ?: throw IllegalArgumentException("Upload failed: no name in response")
        logger.i("Upload successful, name=$fileName")

        return UriLibrary.getImportSettingsUri(
            id = id,
            key = key.encodeBase64(),
            printerNames = param.printerNames.joinToString(",")
        ).toString()
    }

    // Uuid.random() draws from the platform's cryptographically secure random source
    private fun secureRandomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        var offset = 0
        // Each UUID yields 16 bytes, so size 32 takes two full chunks, while size 12 takes one
        // chunk and copies only its first 12 bytes.
        while (offset < size) {
            val chunk = Uuid.random().toByteArray()
            val count = minOf(chunk.size, size - offset)
            chunk.copyInto(bytes, destinationOffset = offset, startIndex = 0, endIndex = count)
            offset += count
        }
        return bytes
    }

}
