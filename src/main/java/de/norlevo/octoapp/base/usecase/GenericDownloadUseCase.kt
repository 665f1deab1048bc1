/*
 * Downloads a file's raw bytes, either from a public URL or from the printer chosen by instance
 * id. doExecute dispatches on the sealed Params, and printer downloads pick a strategy by the
 * engine's concrete type. Centauri engines fetch thumbnail paths through their own thumbnail call.
 * Other paths go through the generic HTTP download, which rebuilds the path and query into a
 * request on the engine.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.bambu.BambuEngine
import de.norlevo.octoapp.engine.centauri.CentauriEngine
import de.norlevo.octoapp.engine.centauri2.Centauri2Engine
import de.norlevo.octoapp.engine.framework.urlFromEncodedPath
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.sharedcommon.ext.readFully
import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import io.ktor.http.appendEncodedPathSegments
import io.ktor.http.appendPathSegments
import kotlinx.io.Source
import kotlinx.io.readByteArray

class GenericDownloadUseCase(
    private val engineProvider: PrinterEngineProvider
) : UseCase<GenericDownloadUseCase.Params, ByteArray>() {

    init {
        setSuppressLogging(true)
    }

    sealed class Params {
        data class FromPrinter(
            val path: String,
            val pathEncoded: Boolean,
            val instanceId: String
        ) : Params()

        data class FromPublicWeb(
            val url: String
        ) : Params()
    }

    override suspend fun doExecute(param: Params, logger: Logger) = when (param) {
        is Params.FromPrinter -> loadFromPrinter(param.path, param.pathEncoded, param.instanceId)
        is Params.FromPublicWeb -> loadFromWeb(param.url)
    }

    private suspend fun loadFromWeb(url: String) = externalHttpClient.get(url).body<Source>().readByteArray()

    /**
     * The specific engine types are matched before HttpPrinterEngine, so their branches win if
     * they are also HttpPrinterEngine instances. Any other engine type throws
     * IllegalStateException.
     */
    private suspend fun loadFromPrinter(path: String, pathEncoded: Boolean, instanceId: String) = when (val engine = engineProvider.printer(instanceId)) {
        is BambuEngine -> download(engine, path)
        is CentauriEngine -> if (engine.isThumbnailPath(path)) {
            engine.downloadThumbnail(path)
        } else {
            download(engine, path, pathEncoded)
        }

        is Centauri2Engine -> if (engine.isThumbnailPath(path)) {
            engine.downloadThumbnail(path)
        } else {
            download(engine, path, pathEncoded)
        }

        is HttpPrinterEngine -> download(engine, path, pathEncoded)
        else -> error("Unsupported engine: $engine")
    }

    /**
     * Bambu paths ignore pathEncoded and are read fully from the files API stream.
     */
    private suspend fun download(engine: BambuEngine, path: String) = engine.filesApi.downloadFile(
        file = FileObject.File(path)
    ) {
        it.readFully().also {
            Napier.i("total ${it.size}", tag = "DEBUGG")
        }
    }

    private suspend fun download(engine: HttpPrinterEngine, path: String, pathEncoded: Boolean): ByteArray {
        // For "files/a b.gcode?x=1", the path part is "files/a b.gcode" and the query is "x=1".
        // With no "?", the query is empty. A second "?" cuts off everything after it.
        val splitQuery = path.split("?")
        val query = splitQuery.getOrNull(1) ?: ""
        // Dummy host, only used to parse path segments and query parameters
        val builder = URLBuilder("http://localhost?$query")
        val segments = splitQuery.first().split("/")
        // When pathEncoded is true, segments are taken as already encoded. Otherwise URLBuilder
        // encodes them, so "a b.gcode" becomes "a%20b.gcode".
        if (pathEncoded) {
            builder.appendEncodedPathSegments(segments)
        } else {
            builder.appendPathSegments(segments)
        }
        val url = builder.build()
        // Re-adds every parsed query parameter to the real request's URL builder.
        val copyParams: URLBuilder.() -> Unit = {
            url.parameters.forEach { key, values ->
                parameters.appendAll(key, values)
            }
        }

        return engine.genericRequest { headers, http ->
            http.get {
                // The encodedPath begins with "/", so splitting yields a leading empty segment,
                // e.g. "", "files", "a%20b.gcode".
                urlFromEncodedPath(headers, url.encodedPath.split("/"), copyParams)
            }.body<Source>().readByteArray()
        }
    }

    companion object {
        /**
         * Created on the first web download and shared by all instances.
         */
        private val externalHttpClient by lazy { ExternalApiHttpClient() }
    }
}
