/*
 * Models a Moonraker job-list response for kotlinx.serialization. Every field is nullable with a
 * null default, so missing JSON keys decode as null instead of failing.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class MoonrakerJobList(
    val count: Int? = null,
    val jobs: List<Job>? = null,
) {
    /**
     * One job entry: snake_case keys map through SerialName, and both timestamps are parsed by
     * PythonInstantSerializer into Instant.
     */
    @Serializable
    data class Job(
        @SerialName("end_time")
        @Serializable(with = PythonInstantSerializer::class)
        val endTime: Instant? = null,
        val exists: Boolean? = null,
        @SerialName("filament_used")
        val filamentUsed: Float? = null,
        val filename: String? = null,
        @SerialName("job_id")
        val jobId: String? = null,
        val metadata: Metadata? = null,
        @SerialName("print_duration")
        val printDuration: Float? = null,
        @SerialName("start_time")
        @Serializable(with = PythonInstantSerializer::class)
        val startTime: Instant? = null,
        val status: Status? = null,
        @SerialName("total_duration")
        val totalDuration: Float? = null,
    ) {
        @Serializable
        data class Metadata(
            val uuid: String? = null
        )

        /**
         * Only one constant exists, so with a default Json configuration any other status string
         * fails to decode.
         */
        enum class Status {
            /**
             * The JSON value "completed" decodes to Completed.
             */
            @SerialName("completed")
            Completed,
        }
    }
}
