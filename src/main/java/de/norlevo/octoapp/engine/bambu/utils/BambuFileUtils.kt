/*
 * Converts between plain printer paths and nested `archive.3mf#inner` paths, where the part after
 * `.3mf#` names, or matches as a regex, the G-code inside the 3MF archive.
 */
package de.norlevo.octoapp.engine.bambu.utils

fun bambuPathToGcodePath(path: String) = if (path.endsWith(".3mf")) {
    // The suffix is a regex: `/a.3mf` becomes `/a.3mf#Metadata/plate_\d+.gcode`, which
    // getGcodePathRegexInside3mfFile compiles.
    path + "#Metadata/plate_\\d+.gcode"
} else {
    bambuSanitizePath(path)
}

fun bambuPathFromStatus(gcodeFile: String, subtaskName: String?): String {
    val gcodePath = "/" + gcodeFile.removePrefix("/")

    // We are still in the 3mf file world.
    // We can guess the 3mf from the subtask name
    if (gcodePath.startsWith("/data/Metadata/plate_")) {
        // For example, `data/Metadata/plate_1.gcode` with subtask `cube` gives
        // `cube.gcode.3mf#Metadata/plate_1.gcode`.
        return if (subtaskName?.isNotBlank() == true) {
            "${subtaskName}.gcode.3mf#${gcodePath.removePrefix("/data/")}"
        } else {
            gcodeFile
        }
    }

    return gcodeFile

}

fun is3mfFilePath(path: String) = path.contains(".3mf#")
fun get3mfFilePath(path: String) = if (is3mfFilePath(path)) {
    path.split(".3mf#")[0] + ".3mf"
} else {
    path
}

fun guessGcodePathFrom3mfFileName(path: String): String? {
    // Only the archive name is searched, so `/plate_2.gcode.3mf#x` gives `Metadata/plate_2.gcode`.
    check(is3mfFilePath(path)) { "Not a nested 3mf path: $path" }
    return Regex("plate_\\d+\\.gcode").find(path.split(".3mf#")[0])?.let { "Metadata/${it.value}" }
}

fun getGcodePathRegexInside3mfFile(path: String): Regex {
    check(is3mfFilePath(path)) { "Not a nested 3mf path: $path" }
    return Regex(path.split(".3mf#")[1])
}

fun bambuSanitizePath(path: String, file: String? = null): String {
    val sanitizedPath = "/${path.removePrefix("/")}"

    return if (file == null) {
        sanitizedPath
    } else {
        "${sanitizedPath.removeSuffix("/")}/$file"
    }
}

/**
 * `/a/b.3mf#...` yields `/a`, while a top-level `/a.gcode` yields an empty string.
 */
fun bambuParentPath(path: String) = (if (is3mfFilePath(path)) {
    bambuSanitizePath(get3mfFilePath(path))
} else {
    bambuSanitizePath(path)
}).split("/").dropLast(1).joinToString("/")

/**
 * For `/`, the last segment is blank and is mapped back to `/`.
 */
fun bambuFileName(path: String) = bambuSanitizePath(path).split("#")[0].split("/")
    .lastOrNull()?.ifBlank { null } ?: "/"
