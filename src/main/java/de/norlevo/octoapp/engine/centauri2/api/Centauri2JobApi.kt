/*
 * Controls and reports print jobs on a Centauri 2. Pause, resume and cancel are sent as printer
 * commands through the request handler. The current job is rebuilt from the last received status
 * event, and history is fetched as one page of the print task list.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2HistoryTaskList
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation
import de.norlevo.octoapp.engine.framework.json.engineJson
import kotlinx.serialization.json.JsonPrimitive

class Centauri2JobApi(private val connection: Centauri2Connection) : JobApi {

    override suspend fun executeJobCommand(command: JobCommand) {
        // The when covers all three JobCommand cases, and each maps to one printer command sent
        // without parameters.
        val cmd = when (command) {
            JobCommand.CancelJobCommand -> Centauri2Request.Command.StopPrint
            JobCommand.PauseJobCommand -> Centauri2Request.Command.PausePrint
            JobCommand.ResumeJobCommand -> Centauri2Request.Command.ResumePrint
        }
        connection.requestHandler.sendRequestWithResult(
            Centauri2Request(
                cmd,
            )
        )
    }

    /**
     * Missing progress or job information is replaced with empty defaults, so a Job is always
     * built from the event's state.
     */
    override suspend fun getJob() = connection.eventHandler.withLastEventsReceived(
        "Centauri2JobApi"
    ) { event, _ ->
        Job(
            event.progress ?: ProgressInformation(),
            event.job ?: JobInformation(),
            event.state,
        )
    }

    /**
     * Only the first page is requested, so limit caps the result; tasks beyond it are not fetched.
     */
    suspend fun getJobHistory(limit: Int = 50): Centauri2HistoryTaskList = connection.requestHandler.sendRequestWithResult(
        Centauri2Request(
            Centauri2Request.Command.GetPrintTaskList,
            mapOf(
                "page" to JsonPrimitive(1),
                "page_size" to JsonPrimitive(limit),
            )
        )
    ).let { engineJson.decodeFromString<Centauri2HistoryTaskList>(it) }
}
