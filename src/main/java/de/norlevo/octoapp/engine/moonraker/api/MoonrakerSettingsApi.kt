/*
 * Builds the engine's Settings for a Moonraker printer by starting twelve fetches at once on the
 * shared IO dispatcher and mapping their combined results. Nine of them go through
 * asyncWithFallback, so a failure is logged and swapped for a default. System info, printer
 * objects and the config file are awaited unguarded, so their exceptions fail the whole call. The
 * Mainsail and Fluidd databases and the interface type are awaited first because they also drive
 * the progress-calculation settings pushed to the event handler before mapping.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.getConfigFile
import de.norlevo.octoapp.engine.moonraker.connection.getPowerDeviceList
import de.norlevo.octoapp.engine.moonraker.connection.getServiceState
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedMesh
import de.norlevo.octoapp.engine.moonraker.dto.getItem
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDatabaseItem
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFluiddDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLegacyWebcamDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMainsailDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOctoAppDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebcamList
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabaseGetItemParams
import de.norlevo.octoapp.engine.moonraker.exception.MoonrakerDatabaseNamespaceNotFoundException
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerSettingsMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.engine.moonraker.mappers.resolveProgressCalculationSettings
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

internal class MoonrakerSettingsApi(
    internal val requestHandler: MoonrakerRequestHandler,
    internal val eventHandler: MoonrakerEventHandler,
    private val systemInfo: suspend () -> SystemInfo,
) : SettingsApi {

    /**
     * Internal rather than private so the top-level withFallback can tag its warnings with it.
     */
    internal val logTag = "MoonrakerSettingsApi"

    /**
     * A fresh random UUID on every call, so two calls in practice never return the same hash.
     */
    override suspend fun getSettingsHash() = UUID.randomUUID().toString()

    override suspend fun getSettings() = withContext(Dispatchers.sharedIO) {
        // The qualifier is needed because the local val being declared has the same name and
        // cannot be referenced in its own initializer.
        val systemInfo = async { this@MoonrakerSettingsApi.systemInfo() }
        val webcams = asyncWithFallback(default = MoonrakerWebcamList()) { getDatabase<MoonrakerWebcamList>("webcams") }
        val serverInfo = asyncWithFallback(default = MoonrakerServerInfo()) { fetchServerInfo() }
        // Reads the bed mesh from the latest status snapshot the event handler holds, without a
        // request; yields null if no status has arrived yet.
        val bedMesh = asyncWithFallback(default = null) { eventHandler.status.value?.items?.getItem<MoonrakerBedMesh>("bed_mesh") }
        // No fallback here: if this fetch fails, the exception surfaces at its await and
        // getSettings fails.
        val printerObjects = async { fetchPrinterObjects() }
        val configFile = async { requestHandler.getConfigFile() }
        val fluiddDatabase = asyncWithFallback(default = null) { getDatabase<MoonrakerFluiddDatabase>("fluidd") }
        val mainsailDatabase = asyncWithFallback(default = null) { fetchMainsailDatabase() }
        val octoAppDatabase = asyncWithFallback(default = null) { fetchOctoAppDatabase() }
        val legacyWebcamDatabase = asyncWithFallback(default = null) { getDatabase<MoonrakerLegacyWebcamDatabase>("webcamd") }
        val serviceState = asyncWithFallback(default = null) { requestHandler.getServiceState() }
        val powerDevices = asyncWithFallback(default = null) { requestHandler.getPowerDeviceList() }

        // These are awaited before the rest because the progress settings below need them; the
        // other fetches keep running meanwhile.
        val mainsail = mainsailDatabase.await()
        val fluidd = fluiddDatabase.await()
        val interfaceType = systemInfo.await().interfaceType

        // Runs before mapping, so the event handler has updated progress settings even if a later
        // await throws.
        eventHandler.updateProgressSettings(
            resolveProgressCalculationSettings(
                mainsailDatabase = mainsail,
                fluiddDatabase = fluidd,
                preferredInterface = interfaceType
            )
        )

        MoonrakerSettingsMapperInput(
            fluiddDatabase = fluidd,
            mainsailDatabase = mainsail,
            bedMesh = bedMesh.await(),
            webcamList = webcams.await() ?: MoonrakerWebcamList(),
            octoAppDatabase = octoAppDatabase.await(),
            printerObjects = printerObjects.await(),
            serviceStates = serviceState.await(),
            powerDevices = powerDevices.await(),
            legacyWebcamDatabase = legacyWebcamDatabase.await(),
            info = serverInfo.await(),
            printerConfigFile = configFile.await(),
            preferredInterface = interfaceType
        ).map()
    }

    /**
     * Starts the block as a child of the caller's scope, so cancelling getSettings also cancels
     * it.
     */
    private fun <T> CoroutineScope.asyncWithFallback(
        default: T,
        block: suspend () -> T
    ): Deferred<T> {
        return async { block.withFallback(this@MoonrakerSettingsApi, default) }
    }

    /**
     * Decodes in two stages: first the RPC envelope into a MoonrakerDatabaseItem, then that item's
     * value into T. A missing namespace or any serialization error yields null. Other request
     * failures still propagate.
     */
    private suspend inline fun <reified T> getDatabase(namespace: String): T? = try {
        val response = requestHandler.sendRequest(
            MoonrakerRpcRequest(
                MoonrakerServerDatabaseGetItemParams(
                    namespace = namespace,
                ),
                "server.database.get_item"
            ),
            false
        )
        val item = try {
            requestHandler.json.decodeFromString(
                MoonrakerRpcResponseResultSerializer(MoonrakerDatabaseItem::class),
                response
            )
        } catch (e: SerializationException) {
            // The rethrow is caught by the outer SerializationException handler, so the call still
            // returns null after both log entries.
            Napier.e("Failed to decode response: $response", e, tag = "MoonrakerRequestHandler")
            throw e
        }
        item.value.let {
            // The second stage uses engineJson, not the request handler's json, so T is decoded
            // with the engine's serializers module.
            engineJson.decodeFromJsonElement(
                deserializer = engineJson.serializersModule.serializer<T>(),
                element = it
            )
        }
    } catch (e: MoonrakerDatabaseNamespaceNotFoundException) {
        // OK, this simply means we don't have this database, which is fine
        null
    } catch (e: SerializationException) {
        Napier.e("Failed to deserialize database $namespace", e, tag = logTag)
        null
    }

}

/**
 * A fetch the settings can do without: its failure is logged and the default used instead.
 */
private suspend fun <T> (suspend () -> T).withFallback(api: MoonrakerSettingsApi, default: T): T = try {
    // Cancellation is rethrown ahead of the generic catch, so a cancelled settings load stops
    // instead of quietly returning the default.
    invoke()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Napier.w(tag = api.logTag, message = "Fetch failed, using fallback: ${e::class.simpleName}: ${e.message}")
    default
}
