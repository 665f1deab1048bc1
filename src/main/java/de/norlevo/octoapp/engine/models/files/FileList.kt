package de.norlevo.octoapp.engine.models.files

/**
 * The whole file tree of one origin; free is the free storage in bytes, if known.
 */
data class FileList(
    val files: FileReference.Folder,
    val free: Long? = null,
)
