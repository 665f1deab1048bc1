package de.norlevo.octoapp.engine.bambu.mappers

import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.utils.bambuPathToGcodePath
import de.norlevo.octoapp.engine.bambu.utils.bambuSanitizePath
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference

/**
 * An entry of an FTP listing of [parentPath]. Only 3mf files can be printed.
 */
internal fun BambuFtpClient.FtpListItem.map(origin: FileOrigin, parentPath: String): FileObject {
    val path = bambuSanitizePath(parentPath, name)
    return if (isDirectory) {
        FileObject.Folder(path = path, name = name, origin = origin)
    } else {
        FileObject.File(
            path = path,
            name = name,
            origin = origin,
            size = size,
            date = date,
            typePath = if (name.endsWith(".3mf")) listOf("machinecode") else emptyList(),
        )
    }
}

/**
 * Where the G-code of a file is: for a 3mf "<path>#<regex of the G-code inside>", else the path.
 */
internal val FileReference.File.gcodePath
    get() = (this as? BambuJobFileReference)?.gcodePath ?: bambuPathToGcodePath(path)
