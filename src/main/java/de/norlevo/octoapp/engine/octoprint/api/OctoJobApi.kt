/*
 * Controls and reads the current OctoPrint job through the api/job endpoint. Pause, resume and
 * cancel are mapped one to one onto OctoPrint command bodies and posted as JSON. Reading the job
 * decodes OctoPrint's response and turns it into the engine's Job with progress, job details and a
 * state text.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoJobCommand
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoJobInformation
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoProgressInformation
import de.norlevo.octoapp.engine.octoprint.mappers.map
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

internal class OctoJobApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : JobApi {

    override suspend fun executeJobCommand(command: JobCommand) {
        // The when is exhaustive over the three commands, so adding a JobCommand breaks
        // compilation here until it is mapped.
        val body: OctoJobCommand = when (command) {
            JobCommand.PauseJobCommand -> OctoJobCommand.PauseJobCommand()
            JobCommand.ResumeJobCommand -> OctoJobCommand.ResumeJobCommand()
            JobCommand.CancelJobCommand -> OctoJobCommand.CancelJobCommand()
        }
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "job")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    /**
     * Fields missing from the response fall back to the empty defaults in OctoJob, so both
     * mappings always receive an object. The state text can still be null.
     */
    override suspend fun getJob(): Job = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "job") }.body<OctoJob>()
    }.let { Job(progress = it.progress.map(), job = it.job.map(), state = PrinterState.State(text = it.state)) }

    @Serializable
    private data class OctoJob(
        val job: OctoJobInformation = OctoJobInformation(),
        val progress: OctoProgressInformation = OctoProgressInformation(),
        val state: String? = null,
    )
}
