/*
 * Carries out print-job work against a Moonraker server over JSON-RPC. Job commands become print
 * pause, cancel or resume requests, run while the event handler holds a changed status whose flags
 * mark the command in progress. getJob queries four printer objects, fetches metadata for the
 * active file and maps the results into a Job. Every request uses the shared request handler with
 * the short timeout. Every response is decoded with the handler's Json and a result serializer,
 * and a decode failure is logged with the raw response and rethrown. getJobHistory is an extra
 * call, outside the interface, that pages through the server's print history.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.JobApi
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.job.Job
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMove
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerJobList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerVirtualSdCard
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetJobListParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectsQueryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerFilesMetadataParams
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerNotifyStatusMapperContext
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerPrintJobMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerPrinterStateMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerProgressInformationMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer

import io.github.aakira.napier.Napier

import kotlinx.serialization.SerializationException

import kotlin.time.Instant

/**
 * Holds no mutable state of its own. Because the constructor is internal, instances can only be
 * created inside this module.
 */
class MoonrakerJobApi internal constructor(
    internal val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler
) : JobApi {
    override suspend fun executeJobCommand(command: JobCommand) {
        // The first lambda transforms the current status message and the block sends the requests.
        // Each flag is ORed with its command check, so a flag already set stays set. For example,
        // PauseJobCommand while cancelling is true leaves cancelling true and also sets pausing.
        eventHandler.alterStatusWhile({ currentMessage ->
            Napier.v("Altering current message with command: $command", tag = "MoonrakerJobApi")
            currentMessage.copy(
                state = currentMessage.state.copy(
                    flags = currentMessage.state.flags.copy(
                        cancelling = command == JobCommand.CancelJobCommand || currentMessage.state.flags.cancelling,
                        pausing = command == JobCommand.PauseJobCommand || currentMessage.state.flags.pausing,
                        resuming = command == JobCommand.ResumeJobCommand || currentMessage.state.flags.resuming,
                    )
                )
            )
        }) {
            when (command) {
                JobCommand.CancelJobCommand -> {
                    // Pause first, then cancel
                    requestHandler.sendRequest(
                        request = MoonrakerRpcRequest(params = null, method = "printer.print.pause"),
                        longTimeout = false,
                    )
                    // Sent only after the pause request has returned, because both suspend calls
                    // are awaited in order. If the pause request throws, cancel is never sent.
                    requestHandler.sendRequest(
                        request = MoonrakerRpcRequest(params = null, method = "printer.print.cancel"),
                        longTimeout = false,
                    )
                }
                JobCommand.PauseJobCommand -> requestHandler.sendRequest(
                    request = MoonrakerRpcRequest(params = null, method = "printer.print.pause"),
                    longTimeout = false,
                )
                JobCommand.ResumeJobCommand -> requestHandler.sendRequest(
                    request = MoonrakerRpcRequest(params = null, method = "printer.print.resume"),
                    longTimeout = false,
                )
            }
        }
    }

    override suspend fun getJob(): Job {
        // Each object is mapped to null rather than to a field list, which asks Moonraker for all
        // fields of that object.
        val jobRequest = MoonrakerPrinterObjectsQueryParams(
            objects = mapOf(
                "print_stats" to null,
                "virtual_sdcard" to null,
                "webhooks" to null,
                "gcode_move" to null,
            )
        )

        val queryResponse = requestHandler.sendRequest(
            request = MoonrakerRpcRequest(params = jobRequest, method = "printer.objects.query"),
            longTimeout = false,
        )
        // Only SerializationException is caught. Other failures from decoding or from the request
        // itself pass through unlogged.
        val query = try {
            requestHandler.json.decodeFromString(
                MoonrakerRpcResponseResultSerializer(MoonrakerPrinterObjectsQuery::class),
                queryResponse
            )
        } catch (e: SerializationException) {
            // The tag names the request handler rather than this class, so these errors show up
            // under that tag.
            Napier.e("Failed to decode response: $queryResponse", e, "MoonrakerRequestHandler")
            throw e
        }

        // status may be null, in which case every object read below is null and the mappers
        // receive only nulls.
        val status = query.status

        // Each lookup uses a safe cast, so a missing key or an entry of another type gives null
        // instead of throwing.
        val printerState = status?.get("virtual_sdcard") as? MoonrakerVirtualSdCard
        val printStats = status?.get("print_stats") as? MoonrakerPrintStats
        val moveStats = status?.get("gcode_move") as? MoonrakerGcodeMove
        val webhookStatus = status?.get("webhooks") as? MoonrakerWebhooks
        // Metadata is requested only when print_stats holds a non-blank filename. A null, empty or
        // blank name skips this second round trip and leaves fileMetadata null.
        val fileMetadata = printStats?.filename?.takeIf { it.isNotBlank() }?.let { filename ->
            val fileMetadataRequest = MoonrakerServerFilesMetadataParams(filename = filename)

            val metadataResponse = requestHandler.sendRequest(
                request = MoonrakerRpcRequest(params = fileMetadataRequest, method = "server.files.metadata"),
                longTimeout = false,
            )
            try {
                requestHandler.json.decodeFromString(
                    MoonrakerRpcResponseResultSerializer(MoonrakerFileMetadata::class),
                    metadataResponse
                )
            } catch (e: SerializationException) {
                Napier.e("Failed to decode response: $metadataResponse", e, "MoonrakerRequestHandler")
                throw e
            }
        }

        // displayStatus is always null here, and a new mapper context is built for each getJob
        // call.
        val progressInformation = MoonrakerProgressInformationMapperInput(
            virtualSdCard = printerState,
            printStats = printStats,
            activeFile = fileMetadata,
            gcodeMove = moveStats,
            displayStatus = null,
            context = MoonrakerNotifyStatusMapperContext()
        ).map()

        // If the print job mapper returns null, an empty JobInformation is used, so Job always
        // receives a value.
        val job = Job(
            progress = progressInformation,
            job = MoonrakerPrintJobMapperInput(printerState, printStats, fileMetadata).map() ?: JobInformation(),
            state = MoonrakerPrinterStateMapperInput(
                stats = printStats,
                webhooks = webhookStatus
            ).map()
        )

        return job
    }

    /**
     * With the defaults this asks for the first 50 entries, newest first, from epoch second zero
     * up to the fixed before value. start and limit page through the list. For example, start = 50
     * with limit = 50 asks for entries 51 to 100.
     */
    suspend fun getJobHistory(
        start: Int = 0,
        limit: Int = 50,
        since: Instant = Instant.fromEpochSeconds(0),
        before: Instant = Instant.fromEpochSeconds(4102441200L),
        ascending: Boolean = false,
    ): MoonrakerJobList {
        // ascending becomes the order string asc when true and desc otherwise. The two Instants
        // are passed to the params object unchanged.
        val response = requestHandler.sendRequest(
            request = MoonrakerRpcRequest(
                params = MoonrakerGetJobListParams(
                    before = before,
                    since = since,
                    start = start,
                    limit = limit,
                    order = if (ascending) "asc" else "desc"
                ),
                method = "server.history.list"
            ),
            longTimeout = false,
        )
        // Decoding works like getJob: failures are logged with the raw response and rethrown to
        // the caller.
        return try {
            requestHandler.json.decodeFromString(
                MoonrakerRpcResponseResultSerializer(MoonrakerJobList::class),
                response
            )
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $response", e, "MoonrakerRequestHandler")
            throw e
        }
    }
}
