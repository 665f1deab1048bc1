package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.engine.utils.CryptoUtils
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.util.decodeBase64Bytes

/**
 * Fetches a configuration stored by [UploadAppConfigTransferUseCase] and decrypts it with the key
 * from the import link. The result is the compressed export [ImportAppConfigUseCase] reads.
 */
class DownloadAppConfigTransferUseCase(
    private val httpClient: HttpClient = AppConfigTransfer.httpClient
) : UseCase<DownloadAppConfigTransferUseCase.Params, ByteArray>() {

    override suspend fun doExecute(param: Params, logger: Logger): ByteArray {
        logger.i("Downloading transfer ${param.id}")
        val data = httpClient.get("${AppConfigTransfer.storageUrl}/${param.id}?alt=media").body<ByteArray>()
        // The first 12 bytes are the IV the upload put in front of the encrypted payload
        return CryptoUtils.aesGcmDecrypt(
            key = param.key.decodeBase64Bytes(),
            iv = data.copyOfRange(0, 12),
            data = data.copyOfRange(12, data.size),
        ).also { logger.i("Decrypted ${it.size} bytes") }
    }

    data class Params(
        val id: String,
        val key: String,
    )
}
