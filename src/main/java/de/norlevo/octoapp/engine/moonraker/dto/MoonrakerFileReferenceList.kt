package de.norlevo.octoapp.engine.moonraker.dto

/**
 * The result of server.files.list, a plain list of files.
 */
data class MoonrakerFileReferenceList(val files: List<MoonrakerFileReference>) : List<MoonrakerFileReference> by files

@JvmName("wrapFiles")
fun List<MoonrakerFileReference>.wrap() = MoonrakerFileReferenceList(this)
