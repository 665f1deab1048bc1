/*
 * Models entries of a printer file listing as a sealed hierarchy of folders and files, decoded
 * through a custom serializer instead of the generated sealed-class handling. Folders hold their
 * children recursively, while files add optional metadata such as slicer analysis, print history,
 * a thumbnail and a hash. The shared properties are abstract on the base class, so callers can
 * handle either kind without checking its type.
 */
package de.norlevo.octoapp.engine.octoprint.dto.files

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import de.norlevo.octoapp.engine.octoprint.serializer.OctoFileObjectSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable(with = OctoFileObjectSerializer::class)
sealed class OctoFileObject {
    companion object {
        const val FILE_TYPE_MACHINE_CODE = "machinecode"
        const val FILE_TYPE_MACHINE_CODE_GCODE = "gcode"
        const val FILE_TYPE_FOLDER = "folder"
    }

    abstract val name: String
    abstract val path: String
    abstract val display: String
    abstract val type: String
    abstract val origin: OctoFileOrigin
    abstract val refs: Reference?
    abstract val typePath: List<String>
    /**
     * Printable only when the type path contains "machinecode": for example ["machinecode",
     * "gcode"] is printable, but a folder's default ["folder"] is not.
     */
    val isPrintable get() = typePath.contains(FILE_TYPE_MACHINE_CODE)
    abstract val size: Long?

    @Serializable
    data class Folder(
        override val name: String,
        override val origin: OctoFileOrigin,
        override val path: String,
        override val display: String = name,
        override val type: String = FILE_TYPE_FOLDER,
        override val typePath: List<String> = listOf(FILE_TYPE_FOLDER),
        override val refs: Reference? = null,
        override val size: Long? = null,
        val children: List<OctoFileObject> = emptyList(),
    ) : OctoFileObject()

    @Serializable
    data class File(
        override val name: String,
        override val path: String,
        override val origin: OctoFileOrigin,
        override val display: String = name,
        override val type: String = "unknown",
        override val typePath: List<String> = listOf("unknown"),
        override val refs: Reference? = null,
        override val size: Long? = null,
        val thumbnail: String? = null,
        @Serializable(InstantSerializer::class) val date: Instant? = null,
        val hash: String? = null,
        val gcodeAnalysis: GcodeAnalysis? = null,
        val prints: PrintHistory? = null,
    ) : OctoFileObject() {
        // split always returns at least one element, so this is never null in practice:
        // "part.gcode" gives "gcode", "a.tar.gz" gives "gz", and a name without a dot such as
        // "part" gives "part".
        val extension
            get() = name.split(".").lastOrNull()
    }

    @Serializable
    data class GcodeAnalysis(
        val dimensions: Dimensions? = null,
        @Serializable(SafeFloatSerializer::class) val estimatedPrintTime: Float? = null,
        val filament: Map<String, FilamentUse> = emptyMap(),
    ) {
        @Serializable
        data class Dimensions(
            val depth: Float? = null,
            val height: Float? = null,
            val width: Float? = null
        )

        @Serializable
        data class FilamentUse(
            val length: Float? = null,
            val volume: Float? = null
        )
    }

    @Serializable
    data class PrintHistory(
        val failure: Int = 0,
        val success: Int = 0,
        val last: LastPrint? = null,
    ) {
        @Serializable
        data class LastPrint(
            @Serializable(InstantSerializer::class) val date: Instant,
            val success: Boolean,
        )
    }

    @Serializable
    data class Reference(
        val download: String?,
        val resource: String,
    )
}
