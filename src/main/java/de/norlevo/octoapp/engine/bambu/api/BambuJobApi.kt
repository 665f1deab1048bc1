/*
 * Implements job control and job status for a Bambu printer on top of one BambuConnection. A job
 * command is sent through the connection's request handler inside the event handler's
 * alterStatusWhile, so the status carries a pending flag for the duration of the block. The job
 * snapshot is built from the last events the event handler received.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.bambu.Constants
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation

import kotlinx.coroutines.delay

class BambuJobApi internal constructor(private val connection: BambuConnection) : JobApi {
    // Flags the pending command in the status while the request is running
    override suspend fun executeJobCommand(command: JobCommand) = connection.eventHandler.alterStatusWhile({
        // The copy sets all three flags at once, so the two that do not match the command become
        // false. A flag turns true only when the change is possible: pausing while already paused
        // leaves pausing false, and cancelling while not printing leaves cancelling false.
        it.copy(
            state = it.state.copy(
                flags = it.state.flags.copy(
                    cancelling = command is JobCommand.CancelJobCommand && it.state.flags.printing,
                    pausing = command is JobCommand.PauseJobCommand && !it.state.flags.paused,
                    resuming = command is JobCommand.ResumeJobCommand && it.state.flags.paused,
                )
            )
        )
    }) {
        when (command) {
            JobCommand.CancelJobCommand -> connection.requestHandler.sendRequestWithResult(BambuRequest("print.stop"))
            JobCommand.PauseJobCommand -> connection.requestHandler.sendRequestWithResult(BambuRequest("print.pause"))
            JobCommand.ResumeJobCommand -> connection.requestHandler.sendRequestWithResult(BambuRequest("print.resume"))
        }
        // Keeps the block, and with it the altered status, running for BambuMaxUpdateInterval
        // after the request returns.
        delay(Constants.BambuMaxUpdateInterval)
    }

    /**
     * Missing progress or job data falls back to empty ProgressInformation and JobInformation,
     * while the state is passed through as received; the second lambda argument is ignored.
     */
    override suspend fun getJob(): Job = connection.eventHandler.withLastEventsReceived("BambuJobApi") { event, _ ->
        Job(
            progress = event.progress ?: ProgressInformation(),
            job = event.job ?: JobInformation(),
            state = event.state,
        )
    }
}
