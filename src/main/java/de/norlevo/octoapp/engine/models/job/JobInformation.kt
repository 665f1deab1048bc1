package de.norlevo.octoapp.engine.models.job

import de.norlevo.octoapp.engine.models.files.FileReference

/**
 * The file being printed, null when no job is selected; [message] tells why the file can't be
 * read, with a [learnMoreLink] about it.
 */
data class JobInformation(
    val file: FileReference.File? = null,
    val message: String? = null,
    val learnMoreLink: String? = null,
)
