/*
 * Reads the G-code macros from the printer's configuration file through the request handler.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.getConfigFile
import de.norlevo.octoapp.engine.moonraker.mappers.map

/**
 * The G-code macros of the printer's configuration.
 */
class MoonrakerMacroApi(
    private val requestHandler: MoonrakerRequestHandler,
) {
    /**
     * When no configuration file comes back, the result is an empty list instead of null.
     */
    suspend fun getMacros(): List<Macro> = requestHandler.getConfigFile()?.map().orEmpty()
}
