/*
 * Bundles the nullable virtual SD card, print statistics and file metadata that the job mapper
 * reads to build job information.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerVirtualSdCard

data class MoonrakerPrintJobMapperInput(
    val virtualSdCard: MoonrakerVirtualSdCard?,
    val printStats: MoonrakerPrintStats?,
    val file: MoonrakerFileMetadata?
)
