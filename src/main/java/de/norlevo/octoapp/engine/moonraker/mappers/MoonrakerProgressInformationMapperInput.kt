/*
 * Gathers the Moonraker status objects and file metadata needed to compute print progress, plus a
 * context. Each status object may be null, while the context is required.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDisplayStatus
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMove
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerVirtualSdCard

data class MoonrakerProgressInformationMapperInput(
    val virtualSdCard: MoonrakerVirtualSdCard?,
    val printStats: MoonrakerPrintStats?,
    val activeFile: MoonrakerFileMetadata?,
    val gcodeMove: MoonrakerGcodeMove?,
    val displayStatus: MoonrakerDisplayStatus?,
    val context: MoonrakerNotifyStatusMapperContext,
)
