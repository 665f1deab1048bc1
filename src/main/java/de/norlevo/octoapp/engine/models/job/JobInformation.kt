package de.norlevo.octoapp.engine.models.job

import de.norlevo.octoapp.engine.models.files.FileReference

/**
 * The file being printed, null when no job is selected.
 */
data class JobInformation(
    val file: FileReference.File? = null,
)
