package de.norlevo.octoapp.base.usecase

import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector

import java.io.IOException

import kotlinx.io.Source
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

// Reads a single column of the first row a content resolver query returns, or null
private fun <T> resolve(
    uri: Uri,
    column: String,
    withCursor: (Cursor, Int) -> T?,
) = SharedCommonInjector.get().platform.context.contentResolver.query(uri, null, null, null, null).use { c ->
    c ?: return@use null
    // An empty result, or a missing column (index -1), yields null rather than throwing.
    when {
        c.moveToFirst() -> c.getColumnIndex(column).takeIf { it != -1 }?.let { withCursor(c, it) }
        else -> null
    }
}

/**
 * The fallback takes the text after the last "/". For example, "/sdcard/a/b.gcode" gives
 * "b.gcode", and a content URI with no display name gives its last segment.
 */
fun resolveFileName(path: String) = when {
    path.startsWith("content://") -> resolve(
        uri = Uri.parse(path),
        column = OpenableColumns.DISPLAY_NAME,
    ) { c, i -> c.getString(i) }
    else -> null
} ?: path.split("/").last()

fun resolveFileSize(path: String, fileSystem: FileSystem): Long? {
    val contentUriMatch = when {
        path.startsWith("content://") -> resolve(
            uri = Uri.parse(path),
            column = OpenableColumns.SIZE,
        ) { c, i -> c.getLong(i) }
        else -> null
    }
    // A size from the content resolver wins. Otherwise the path is looked up in the file system,
    // and missing metadata returns null.
    if (contentUriMatch != null) return contentUriMatch
    val fileReference = Path(path)
    return fileSystem.metadataOrNull(fileReference)?.size
}

/**
 * A null stream from the content resolver becomes an IOException, so callers always receive a
 * buffered Source or an exception.
 */
fun openFile(path: String, fileSystem: FileSystem): Source = when {
    path.startsWith("content://") -> SharedCommonInjector.get()
        .platform.context.contentResolver.openInputStream(Uri.parse(path))
        ?.asSource()
        ?.buffered()
        ?: throw IOException("Unable to open input stream")

    else -> fileSystem.source(path = Path(path)).buffered()
}
