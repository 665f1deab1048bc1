/*
 * Shared view of a file's creation time in epoch seconds, its storage medium and its path.
 */
package de.norlevo.octoapp.engine.centauri2.dto

interface Centauri2FileRepresentation {
    val createTime: Long?
    val storageMedia: String?
    val filename: String?
}
