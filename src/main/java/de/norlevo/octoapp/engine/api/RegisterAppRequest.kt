/*
 * Builds and sends the request that stores an app registration under a printer's path. It derives
 * the app and printer ids, maps and serializes the registration, encrypts the resulting JSON, then
 * PUTs it to the shared HTTP client. The numbered log lines mark how far these steps got.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.centauri.models.CentauriCompanionAppRegistration
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import io.github.aakira.napier.Napier
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

private class RegisterAppRequest(
    private val api: FirebaseOctoAppCompanionApi,
    private val registration: AppRegistration,
) : suspend (CoroutineScope) -> HttpResponse {


    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Both ids are needed first because together they form the target path
        // printerId/appId.json.
        val appId = api.deriveAppId(registration)
        Napier.i("Step 2", tag = "FirebaseOctoAppCompanionApi")
        val printerId = api.derivePrinterId()
        Napier.i("Step 3", tag = "FirebaseOctoAppCompanionApi")
        // The registration is turned into the Centauri model by map, an extension resolved in
        // api's scope, then encoded to JSON, and only that text is encrypted.
        val payload = engineJson.encodeToString(
            CentauriCompanionAppRegistration.serializer(),
            with(api) { registration.map() }
        ).let { api.encrypt(it) }
        Napier.i("Step 4", tag = "FirebaseOctoAppCompanionApi")

        return FirebaseOctoAppCompanionApi.httpClient.put(
            "https://realtime-db.example/$printerId/$appId.json?print=silent"
        ) {
            // The encrypted text is wrapped in double quotes so that the body is a single JSON
            // string value, matching the JSON content type set next.
            setBody("\"$payload\"")
            contentType(ContentType.Application.Json)
        }
    }
}
