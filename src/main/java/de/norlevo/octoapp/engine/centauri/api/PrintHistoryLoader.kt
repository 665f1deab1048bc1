package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryDetailsList
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryList
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.framework.json.engineJson
import io.github.aakira.napier.Napier
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class PrintHistoryLoader(private val api: CentauriFilesApi) {

    suspend fun load(): CentauriHistoryDetailsList {
        // First load the ids of all history entries, then the details for these ids
        val rawList = api.connection.requestHandler.sendRequestWithResult<String>(CentauriRequest(CentauriRequest.Command.GetHistory), false)
        // Decode failures log the raw payload and are rethrown, so callers still get the
        // SerializationException.
        val response = try {
            engineJson.decodeFromString<CentauriHistoryList>(rawList)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $rawList", e, "PrinterRequestHandler")
            throw e
        }

        val rawDetailsList = api.connection.requestHandler.sendRequestWithResult<String>(
            request = CentauriRequest(
                cmd = CentauriRequest.Command.GetHistoryDetails,
                data = mapOf(
                    "Id" to JsonArray(response.historyData.map { JsonPrimitive(it) })
                )
            ),
            false,
        )
        // Same log-and-rethrow handling as the id list.
        val details = try {
            engineJson.decodeFromString<CentauriHistoryDetailsList>(rawDetailsList)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $rawDetailsList", e, "PrinterRequestHandler")
            throw e
        }

        return details
    }
}
