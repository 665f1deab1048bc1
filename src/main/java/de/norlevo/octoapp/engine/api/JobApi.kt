/*
 * Controls the running print job and reads the current job.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job

interface JobApi {
    suspend fun executeJobCommand(command: JobCommand)
    suspend fun getJob(): Job
}
