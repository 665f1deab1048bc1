package de.norlevo.octoapp.engine.bambu.mappers

import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.InstantTypeParceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlin.time.Instant

/**
 * The file of the running job: the 3mf on the printer ([path]) and the G-code inside it
 * ([gcodePath], "<3mf>#<regex of the path in the 3mf>").
 */
@Parcelize
@TypeParceler<Instant, InstantTypeParceler>
data class BambuJobFileReference(
    override val display: String,
    override val date: Instant,
    override val size: Long?,
    override val path: String,
    val gcodePath: String,
    override val id: String = path,
    override val origin: FileOrigin = FileOrigin.Gcode,
) : FileReference.File
