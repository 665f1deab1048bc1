/*
 * Reads, configures and deletes timelapses; configuring and deleting answer with the resulting
 * status too.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseFile
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import io.ktor.utils.io.ByteReadChannel

interface TimelapseApi {
    suspend fun getStatus(): TimelapseStatus
    suspend fun updateConfig(config: TimelapseConfig): TimelapseStatus
    suspend fun delete(timelapseFile: TimelapseFile): TimelapseStatus
    /**
     * Streams the file to consume as a ByteReadChannel and reports progress through progressUpdate
     * as a Float.
     */
    suspend fun download(
        timelapseFile: TimelapseFile,
        progressUpdate: (Float) -> Unit,
        consume: suspend (ByteReadChannel) -> Unit,
    )
}
