package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler

/**
 * The extruders of a Klipper printer. Selecting one and extruding go through MoonrakerPrinterApi;
 * nothing asks more of this class yet.
 */
class MoonrakerExtruderApi(
    @Suppress("unused") private val requestHandler: MoonrakerRequestHandler,
)
