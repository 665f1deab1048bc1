/*
 * Builds the printer's single profile in two JSON-RPC steps. It first lists the printer objects
 * Klipper has, then queries the status of the relevant ones. The typed results are handed to a
 * mapper, and the resulting profile is returned in a map keyed by its id.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.fetchResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerHeaters
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMcu
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerToolhead
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectsQueryParams
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerPrinterProfileMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.map

/**
 * Klipper has one printer, so there is one profile, built from the tool head, heaters, extruders
 * and configuration.
 */
class MoonrakerPrinterProfileApi(
    private val requestHandler: MoonrakerRequestHandler,
) : PrinterProfileApi {

    /**
     * Returns a map with exactly one entry.
     */
    override suspend fun getPrinterProfiles(): Map<String, PrinterProfile> {
        // Listing first means the query names only objects the printer has. A missing list counts
        // as empty.
        val objects = requestHandler.fetchResult("printer.objects.list", null, MoonrakerPrinterObjectList::class).objects.orEmpty()
        // Example: from toolhead, extruder, extruder1, heater_bed, mcu and "mcu rpi", all but
        // heater_bed are kept. The prefix tests also accept names such as extruder_stepper.
        val queried = objects.filter { it == "toolhead" || it == "heaters" || it == "configfile" || it.startsWith("extruder") || it.startsWith("mcu") }
        // A null value for an object asks Moonraker for all of its fields. The returned status
        // values are typed objects, which are picked out below by type.
        val status = requestHandler.fetchResult(
            method = "printer.objects.query",
            params = MoonrakerPrinterObjectsQueryParams(objects = queried.associateWith { null }),
            type = MoonrakerPrinterObjectsQuery::class,
        ).status.orEmpty()
        // Entries of another type fall away through as? and filterValues. Extruders and MCUs stay
        // keyed by their object names.
        val profile = MoonrakerPrinterProfileMapperInput(
            toolhead = status["toolhead"] as? MoonrakerToolhead,
            heaters = status["heaters"] as? MoonrakerHeaters,
            extruders = status.filterValues { it is MoonrakerExtruder }.mapValues { it.value as MoonrakerExtruder },
            mcus = status.filterValues { it is MoonrakerMcu }.mapValues { it.value as MoonrakerMcu },
            config = status["configfile"] as? MoonrakerConfigFile,
        ).map()
        // Keyed by the profile's own id, so the map has a single entry.
        return mapOf(profile.id to profile)
    }
}
