/*
 * Maps the generic job commands to Centauri print requests and builds the current job, using the
 * shared connection. Both methods go through the event handler's withLastEventsReceived, so they
 * read the printer's state from received events.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation

@Suppress("SpellCheckingInspection")
class CentauriJobApi(private val connection: CentauriConnection) : JobApi {

    override suspend fun executeJobCommand(command: JobCommand) {
        val requestCommand = when (command) {
            JobCommand.CancelJobCommand -> CentauriRequest.Command.StopPrint
            JobCommand.PauseJobCommand -> CentauriRequest.Command.PausePrint
            JobCommand.ResumeJobCommand -> CentauriRequest.Command.ContinuePrint
        }
        // Any value returned by sendElegooRequest is discarded, and the command's effect is seen
        // through the events awaited below.
        connection.requestHandler.sendElegooRequest(CentauriRequest(method = requestCommand))
        // Wait until the next status events arrived after the command was sent
        connection.eventHandler.withLastEventsReceived("CentauriJobApi") { _, state -> state.status.printInfo?.status }
    }

    /**
     * A missing progress or job is replaced with a default-constructed ProgressInformation or
     * JobInformation, so Job always gets non-null values for both, while state is passed through
     * as is.
     */
    override suspend fun getJob(): Job = connection.eventHandler.withLastEventsReceived("CentauriJobApi") { current, _ ->
        Job(
            progress = current.progress ?: ProgressInformation(),
            job = current.job ?: JobInformation(),
            state = current.state,
        )
    }
}
