/*
 * Derives app-level file details from any Centauri2FileRepresentation: a creation instant, an
 * origin, a display name, a printable flag and one thumbnail reference. Each value is recomputed
 * on every read from the three nullable fields, and none is cached.
 */
@file:JvmName("Centauri2FileRepresentationKt")

package de.norlevo.octoapp.engine.centauri2.dto

import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlin.time.Instant

/**
 * A null createTime yields DISTANT_PAST, which is earlier than any real instant.
 */
internal val Centauri2FileRepresentation.fixedDate: Instant
    get() = this.createTime?.let {
        Instant.fromEpochSeconds(it)
    }?.let {
        if (it in Instant.parse("2037-12-30T00:00:00Z")..<Instant.parse("2037-12-31T00:00:00Z")) {
            // Dates in this range are treated as invalid and replaced by a fixed date
            Instant.parse("2026-01-01T00:00:00Z")
        } else {
            it
        }
    } ?: Instant.DISTANT_PAST

/**
 * Null and "local" both map to Gcode; any other medium is kept inside Other.
 */
internal val Centauri2FileRepresentation.fileOrigin: FileOrigin
    get() = when (val source = storageMedia) {
        "local", null -> FileOrigin.Gcode
        else -> FileOrigin.Other(source)
    }

/**
 * "a/b.gcode" gives "b.gcode"; a path without a slash is returned whole.
 */
internal val Centauri2FileRepresentation.displayName: String?
    get() = filename?.substringAfterLast("/")

internal val Centauri2FileRepresentation.printableFile: Boolean
    get() = filename?.endsWith(".gcode") == true

/**
 * A null storage medium falls back to "local", as fileOrigin also treats it.
 */
internal val Centauri2FileRepresentation.thumbnails: List<FileReference.File.Thumbnail>
    get() = listOf(
        FileReference.File.Thumbnail(
            256,
            256,
            "carbon2_thumbnail:${storageMedia ?: "local"}/$filename"
        )
    )
