package de.norlevo.octoapp.engine.models.job

/**
 * Progress of the active job: completion in percent, times in seconds.
 */
data class ProgressInformation(
    val completion: Float? = null,
    val printTime: Long? = null,
    val printTimeLeft: Long? = null,
    val filepos: FilePos? = null,
    val currentLayer: Int? = null,
    val totalLayer: Int? = null,
) {
    sealed class FilePos {
        data class Lines(val line: Int) : FilePos()

        // The bytes of the file read so far
        data class Bytes(val offset: Long) : FilePos()

        data class Layers(
            val currentLayer: Int,
            val toolhead: ToolheadPosition? = null,
        ) : FilePos() {
            data class ToolheadPosition(val x: Float, val y: Float, val z: Float)
        }
    }
}
