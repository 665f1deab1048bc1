package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import io.github.aakira.napier.Napier
import io.ktor.client.request.forms.InputProvider
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer
import kotlin.math.absoluteValue

/**
 * [FirebaseOctoAppCompanionApi] for Bambu printers.
 *
 * The printer id is derived from a "printer:{serialNumber}" plain text.
 *
 * Additionally, each registration is uploaded as a file to /octoapp_db on the printer.
 */
internal class BambuOctoAppCompanionApi(
    private val connection: BambuConnection,
    private val filesApi: BambuFilesApi,
) : FirebaseOctoAppCompanionApi() {

    private val tag = "BambuOctoAppCompanionApi"

    override suspend fun getIdBaseValues(): Pair<String, String> =
        connection.settings.serialNumber to connection.settings.accessCode

    override fun buildPrinterIdPlainText(first: String, second: String): String =
        "printer:$first"

    /**
     * Registers the app via Firebase, then uploads the registration as a JSON file
     * to the printer. Upload failures are logged but non-fatal.
     */
    override suspend fun registerApp(registration: AppRegistration) {
        // Firebase registration runs outside the try, so a failure there propagates and the
        // printer upload is skipped.
        super.registerApp(registration)

        try {
            val json = engineJson.encodeToString(AppRegistration.serializer(), registration)
            val byteArray = ByteReadChannel(json).readBuffer()
            // The same token always gives the same file name, and different tokens can share a
            // hash. For Int.MIN_VALUE, absoluteValue stays negative, e.g. "app_-2147483648".
            val tokenKey = "app_${registration.fcmToken.hashCode().absoluteValue}"
            filesApi.uploadFile(
                parent = FileObject.Folder(path = "/octoapp_db"),
                input = InputProvider { byteArray },
                name = tokenKey,
                progressUpdate = { _ -> },
            )
        } catch (e: Exception) {
            // Serialization errors are caught here too, because encoding happens inside the try.
            Napier.w("FTP registration failed (non-fatal)", e, tag = tag)
        }
    }
}
