/*
 * Reads system info and the list of system commands, and runs one such command; each call
 * suspends.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo

interface SystemApi {
    suspend fun getSystemInfo(): SystemInfo
    suspend fun getSystemCommands(): SystemCommandList
    suspend fun executeSystemCommand(command: SystemCommand)
}
