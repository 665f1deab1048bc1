/*
 * Calls three Octolapse plugin actions, all as JSON POSTs to plugin/octolapse/<action> through the
 * shared private post. Only loading settings and state reads the response, decoding it as
 * OctolapsePluginMessage. Accepting a snapshot plan and cancelling preprocessing send the job id
 * and ignore the answer.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.octolapse

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.dto.message.OctolapsePluginMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class OctolapseApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) {
    suspend fun getSettingsAndState(): OctolapsePluginMessage = post("loadSettingsAndState", null).body()

    suspend fun acceptSnapshotPlan(jobId: String) {
        post("acceptSnapshotPlanPreview", JobBody(jobId))
    }

    suspend fun cancelPreprocessing(jobId: String) {
        post("cancelPreprocessing", JobBody(jobId))
    }

    private suspend fun post(action: String, body: JobBody?): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "plugin", "octolapse", action)
            contentType(ContentType.Application.Json)
            // A null body still sends a JobBody with a null job id, so every action gets the same
            // JSON shape.
            setBody(body ?: JobBody(null))
        }
    }

    /**
     * job_id is the wire name of the job id.
     */
    @Serializable
    private data class JobBody(@SerialName("job_id") val jobId: String?)
}
