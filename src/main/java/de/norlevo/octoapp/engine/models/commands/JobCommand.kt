/*
 * The three actions on the print job: pause, resume and cancel.
 */
package de.norlevo.octoapp.engine.models.commands

sealed class JobCommand {
    data object PauseJobCommand : JobCommand()
    data object ResumeJobCommand : JobCommand()
    data object CancelJobCommand : JobCommand()
}
