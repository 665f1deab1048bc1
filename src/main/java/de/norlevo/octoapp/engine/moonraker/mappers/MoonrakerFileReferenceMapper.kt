/*
 * Turns a flat Moonraker listing into a nested FileList tree for a single origin. Each entry first
 * becomes either a file reference or an empty folder reference. Entries are then grouped by parent
 * path into folders, and fillChildNodes links those folders under the root using
 * isChildPathOfParent. Free space is left unknown.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileReference as MoonrakerFileReferenceDto

fun List<MoonrakerFileReferenceDto>.map(origin: FileOrigin): FileList {
    // Map the rough structure
    val fileReferences = mapNotNull {
        // Entries with no usable path are dropped by mapNotNull. Files also need a modified date,
        // otherwise return@let null skips them.
        when {
            // This is a empty directory
            it.isDirectory -> (it.path ?: it.dirname)?.let { path ->
                MoonrakerFolderReference(path = path, children = emptyList(), origin = origin)
            }
            // This is a file
            else -> (it.path ?: it.filename)?.let { path ->
                MoonrakerFileReference(
                    path = path, size = it.size, origin = origin, date = it.modified ?: return@let null
                )
            }
        }
    }

    // Put into lists based on partial path
    val folderListMap = fileReferences.groupBy { it.path.split("/").dropLast(1).joinToString("/") }
    // Each group becomes a folder keyed by its parent path. For example, a/b/c.gcode lands under
    // a/b, and top.gcode lands under the empty root path.
    val folderListFlat = folderListMap.entries.map { MoonrakerFolderReference(path = it.key, children = it.value, origin = origin) }

    // Move into tree
    val root = folderListFlat.firstOrNull { it.path == "" } ?: MoonrakerFolderReference(path = "", children = emptyList(), origin = origin)
    // The root has path "" and is created empty when no top-level group exists. Filling starts
    // from it at depth 0.
    val rootFull = root.fillChildNodes(folderListFlat)

    // Create file list
    return FileList(
        files = rootFull,
        free = null,
    )
}

/**
 * Returns a copy whose children are the direct subfolders found in allNodes, each filled
 * recursively, placed before the folder's existing children.
 */
private fun MoonrakerFolderReference.fillChildNodes(allNodes: List<MoonrakerFolderReference>, depth: Int = 0): MoonrakerFolderReference {
    val nf = allNodes.filter { it.path.isChildPathOfParent(path) }
    return copy(
        // Nesting below a depth of 10 is not resolved any further
        children = nf.map {
            // Once depth reaches 10, a subfolder is added as grouped, without searching for its
            // own subfolders.
            if (depth >= 10) it else it.fillChildNodes(allNodes, depth + 1)
        } + children
    )
}

/**
 * A path is a direct child when dropping its last segment gives the parent. For example, a/b is a
 * child of a or a/, and a is a child of the root "". Equal paths and the root itself never count.
 */
private fun String.isChildPathOfParent(parentPath: String): Boolean = when {
    parentPath == this -> false
    this == "" -> false
    else -> split("/").dropLast(1).joinToString("/") == parentPath.removeSuffix("/")
}
