/*
 * A sealed hierarchy of serializable job commands, where each subclass fixes its command string
 * and the pause variants also fix an action.
 */
package de.norlevo.octoapp.engine.octoprint.dto.commands

import kotlinx.serialization.Serializable

@Serializable
sealed class OctoJobCommand(val command: String) {

    /**
     * Resume goes out as the "pause" command with action "resume", so pause, toggle and resume
     * differ only in action.
     */
    @Serializable
    class ResumeJobCommand : OctoJobCommand("pause") {
        val action: String = "resume"
    }

    @Serializable
    class TogglePauseCommand : OctoJobCommand("pause") {
        val action: String = "toggle"
    }

    @Serializable
    class PauseJobCommand : OctoJobCommand("pause") {
        val action: String = "pause"
    }

    @Serializable
    class StartJobCommand : OctoJobCommand("start")

    @Serializable
    class CancelJobCommand : OctoJobCommand("cancel")

    @Serializable
    class RestartJobCommand : OctoJobCommand("restart")
}
