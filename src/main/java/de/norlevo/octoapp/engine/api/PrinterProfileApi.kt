/*
 * Loads every printer profile at once, in a map keyed by string.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.printer.PrinterProfile

interface PrinterProfileApi {
    suspend fun getPrinterProfiles(): Map<String, PrinterProfile>
}
