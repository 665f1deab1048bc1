/*
 * Bundles a job's progress, its file information and the printer state.
 */
package de.norlevo.octoapp.engine.models.job

import de.norlevo.octoapp.engine.models.printer.PrinterState

data class Job(
    val progress: ProgressInformation,
    val job: JobInformation,
    val state: PrinterState.State,
)
