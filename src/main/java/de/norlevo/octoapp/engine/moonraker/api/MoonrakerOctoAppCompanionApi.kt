package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.OctoAppCompanionApi
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDatabaseItem
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOctoAppDatabase
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabasePostItemParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import io.github.aakira.napier.Napier
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

/**
 * Registers an app in the Moonraker database under namespace "octoapp" and key "apps.<fcmToken>".
 * Registering the same token again overwrites that entry, which refreshes expireAt and lastSeenAt.
 */
class MoonrakerOctoAppCompanionApi(private val requestHandler: MoonrakerRequestHandler) : OctoAppCompanionApi {

    /**
     * This lock makes registerApp calls on this instance run one at a time. A second caller
     * suspends until the first caller's request and response check have finished. withLock
     * releases the lock even when the block throws.
     */
    private val mutex = Mutex()

    override suspend fun registerApp(registration: AppRegistration) {
        mutex.withLock {
            val method = "server.database.post_item"
            // expireAt is the current time plus 14 days (1,209,600 seconds), in epoch seconds as a
            // Double. For example, now = 1,000,000 gives 2,209,600. The clock is read twice, so
            // lastSeenAt comes from a separate reading. Both values are truncated to whole
            // seconds.
            val params: MoonrakerRpcParams = MoonrakerServerDatabasePostItemParams(
                namespace = "octoapp",
                key = "apps.${registration.fcmToken}",
                value = MoonrakerOctoAppDatabase.App(
                    displayDescription = registration.displayDescription,
                    displayName = registration.displayName,
                    appBuild = registration.appBuild,
                    appLanguage = registration.appLanguage,
                    appVersion = registration.appVersion,
                    model = registration.model,
                    expireAt = Clock.System.now().plus(14.days).epochSeconds.toDouble(),
                    fcmToken = registration.fcmToken,
                    fcmTokenFallback = registration.fcmTokenFallback,
                    instanceId = registration.instanceId,
                    lastSeenAt = Clock.System.now().epochSeconds.toDouble(),
                    excludeNotifications = registration.excludeNotifications,
                    activityAutoStartToken = registration.activityAutoStartToken,
                ),
            )
            // sendRequest returns the raw response text, which is only decoded below.
            val responseString = requestHandler.sendRequest(MoonrakerRpcRequest(params, method), false)

            // The decoded item is not needed, decoding only validates the response
            try {
                requestHandler.json.decodeFromString(
                    MoonrakerRpcResponseResultSerializer(MoonrakerDatabaseItem::class),
                    responseString
                )
            } catch (e: SerializationException) {
                // The full response text is logged, and the same SerializationException is
                // rethrown, so the caller sees the decode failure.
                Napier.e(message = "Failed to decode response: $responseString", throwable = e, tag = "MoonrakerRequestHandler")
                throw e
            }
        }
    }
}
