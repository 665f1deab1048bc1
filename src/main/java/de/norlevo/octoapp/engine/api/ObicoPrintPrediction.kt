package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.exceptions.obico.ObicoTunnelNotFoundException
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Asks the Obico tunnel at [baseUrl] for its failure prediction of the running print: the tunnel
 * answers `_tsd_/prediction` itself (`{"normalized_p": …}`) instead of handing it to the printer.
 * A tunnel Obico doesn't know (404, also for a URL that is no tunnel) is an
 * [ObicoTunnelNotFoundException].
 */
internal suspend fun HttpClient.getObicoPrintPrediction(baseUrl: UrlWithHeaders): ObicoApi.PrintPrediction {
    val response = get {
        urlFromPath(baseUrl, "_tsd_", "prediction")
        expectSuccess = false
    }
    val body = response.bodyAsText()
    if (response.status == HttpStatusCode.NotFound) throw ObicoTunnelNotFoundException()
    if (!response.status.isSuccess()) throw PrinterApiException(response.call.request.url, response.status.value, body)
    return ObicoApi.PrintPrediction(normalized = engineJson.parseToJsonElement(body).jsonObject.getValue("normalized_p").jsonPrimitive.float)
}
