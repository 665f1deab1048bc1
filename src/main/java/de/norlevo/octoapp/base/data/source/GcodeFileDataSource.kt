/*
 * Common type of the local and remote G-code sources; its nested load states report progress, a
 * failure, a download size needing confirmation, or the parsed file.
 */
package de.norlevo.octoapp.base.data.source

import de.norlevo.octoapp.base.gcode.Gcode

/**
 * Where G-code files for the preview come from.
 */
interface GcodeFileDataSource {
    sealed class LoadState {
        data class Loading(val progress: Float) : LoadState()
        data class Failed(val exception: Throwable) : LoadState()
        data class FailedLargeFileDownloadRequired(val downloadSize: Long) : LoadState()
        data class Loaded(val gcode: Gcode) : LoadState()
    }
}
