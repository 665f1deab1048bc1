/*
 * Streams a printer's companion status from one Firebase Realtime Database endpoint and uploads
 * encrypted app registrations to another. Both URLs are keyed by a printer id, which is the
 * URL-safe Base64 SHA-256 of text built from the two values a subclass returns from
 * getIdBaseValues. The same two values also feed a PBKDF2 key that is used for AES-GCM encryption.
 * Derived ids and keys are cached in companion-object maps behind mutexes, so all instances share
 * them. The status flow runs on sharedIO and retries every failure after a two-second pause.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.centauri.models.CentauriCompanionAppRegistration
import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import de.norlevo.octoapp.engine.framework.json.SafeBooleanSerializer
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import de.norlevo.octoapp.engine.utils.CryptoUtils
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.logging.StyledLogger
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import io.ktor.utils.io.readUTF8Line
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

abstract class FirebaseOctoAppCompanionApi : OctoAppCompanionApi {

    /**
     * The first value is the PBKDF2 password and the second is the salt in deriveEncryptionKey;
     * both also go into the printer id text.
     */
    protected abstract suspend fun getIdBaseValues(): Pair<String, String>
    /**
     * Overriding this changes the printer id, and with it the URL paths and the IV, but not the
     * encryption key, which builds its own "$first/$second" text; for example ("A", "1") gives
     * "printer:A/1".
     */
    protected open fun buildPrinterIdPlainText(first: String, second: String) = "printer:$first/$second"

    /**
     * Each collection, and each retry, opens a new connection with an empty status, so merged
     * fields from an earlier connection are lost.
     */
    fun connectionStatusFlow(): Flow<CompanionStatus> = flow<CompanionStatus> {
        val printerId = derivePrinterId()
        var status = CompanionStatus()

        // Firebase either sends the whole document (path "/") or a single changed field
        suspend fun handleEvent(event: FirebaseEvent) {
            // An event with null data emits nothing.
            val data = event.data ?: return
            val updated = try {
                val element = if (event.path == "/") {
                    data
                } else {
                    // Fields other than the changed one are set to JsonNull so they decode as null
                    // and the merge below keeps their previous values; for example path "/active"
                    // with data true updates only active, while an unknown path still emits the
                    // previous status.
                    buildJsonObject {
                        put("lastSeen", if (event.path == "/lastSeen") data else JsonNull)
                        put("active", if (event.path == "/active") data else JsonNull)
                        put("version", if (event.path == "/version") data else JsonNull)
                    }
                }
                val parsed = engineJson.decodeFromJsonElement(CompanionStatus.serializer(), element)
                // serviceName is never carried over and stays null; encryptionKey is recomputed on
                // every event as standard Base64, not the URL-safe variant.
                CompanionStatus(
                    active = parsed.active ?: status.active,
                    version = parsed.version ?: status.version,
                    encryptionKey = deriveEncryptionKey().encodeBase64(),
                    lastSeen = parsed.lastSeen ?: status.lastSeen,
                )
            } catch (e: Exception) {
                // A bad document is logged and skipped, and the stream keeps reading.
                Napier.e(tag = Tag, throwable = e, message = "Failed to parse JSON")
                return
            }
            // emit runs before status is replaced, so if emit throws, status keeps its old value.
            emit(updated)
            status = updated
        }

        Napier.d(tag = Tag, message = "Connecting to Firebase Realtime Database....")
        httpClient.prepareGet("$DatabaseUrlCompanion/$printerId.json") {
            header("Accept", ContentType.Text.EventStream)
            timeout {
                // The stream is meant to stay open indefinitely, so the request timeout is lifted
                // here, and the client's socket timeout is also very large.
                requestTimeoutMillis = Long.MAX_VALUE
            }
        }.execute { response ->
            // Server-sent events, only the "data:" lines carry a payload
            val channel = response.bodyAsChannel()
            while (!channel.isClosedForRead) {
                val line = channel.readUTF8Line() ?: break
                if (!line.startsWith("data:")) continue
                val payload = line.removePrefix("data:").trim()
                // A literal null payload is skipped; a malformed event on the next line is not
                // caught and ends the connection, which then goes to the retry below.
                if (payload == "null") continue
                handleEvent(engineJson.decodeFromString(FirebaseEvent.serializer(), payload))
            }
        }
    }.retryWhen { cause, attempt ->
        Napier.e(tag = Tag, throwable = cause, message = "Connection to Firebase Realtime Database failed (attempt=$attempt)")
        // The retry always returns true, so reconnection never stops on its own.
        delay(2.seconds)
        true
    }.flowOn(Dispatchers.sharedIO)

    /**
     * The mapped registration is JSON-encoded, encrypted, and PUT as a JSON string literal under
     * printerId/appId; because expectSuccess is set, a non-2xx reply throws to the caller.
     */
    override suspend fun registerApp(registration: AppRegistration) {
        Napier.i(tag = Tag, message = "Registering with companion... (fcmToken=${registration.fcmToken})")

        withContext(Dispatchers.sharedIO) {
            val printerId = derivePrinterId()
            val appId = deriveAppId(registration)
            val payload = engineJson.encodeToString(registration.map())
            httpClient.put("$DatabaseUrlApps/$printerId/$appId.json") {
                contentType(ContentType.Application.Json)
                setBody(JsonPrimitive(encrypt(payload)).toString())
            }
        }
        Napier.i(tag = Tag, message = "Registration completed")
    }

    /**
     * The IV is the first 12 characters of the printer id as bytes, and decrypt must use the same
     * IV; the ciphertext is returned in the URL-safe Base64 form.
     */
    internal suspend fun encrypt(text: String): String {
        val derivedEncryptionKey = deriveEncryptionKey()
        val printerId = derivePrinterId()
        return CryptoUtils.aesGcmEncrypt(
            key = derivedEncryptionKey,
            iv = printerId.take(12).encodeToByteArray(),
            data = text.encodeToByteArray(),
        ).encoreUrlSafeBase64()
    }

    private suspend fun decrypt(text: String): String {
        val derivedEncryptionKey = deriveEncryptionKey()
        val printerId = derivePrinterId()
        // The '_' and '-' substitutions are undone before standard Base64 decoding, mirroring
        // encoreUrlSafeBase64.
        return CryptoUtils.aesGcmDecrypt(
            key = derivedEncryptionKey,
            iv = printerId.take(12).encodeToByteArray(),
            data = text.replace("_", "/").replace("-", "+").decodeBase64Bytes(),
        ).decodeToString()
    }

    /**
     * getIdBaseValues runs outside the lock, and only the hashing is cached, keyed by the plain
     * text; for example "printer:A/1" gives a 32-byte hash, which is 44 Base64 characters
     * including one '='.
     */
    internal suspend fun derivePrinterId(): String {
        val (printerName, romVersion) = getIdBaseValues()
        val text = buildPrinterIdPlainText(printerName, romVersion)

        return printerIdLock.withLock {
            printerIdCache.getOrPut(text) {
                val bytes = text.encodeToByteArray()
                val hash = CryptoUtils.sha256(bytes)
                hash.encoreUrlSafeBase64()
            }
        }
    }

    /**
     * The whole lookup runs under the lock, so concurrent callers with the same instanceId and
     * fcmToken hash only once.
     */
    internal suspend fun deriveAppId(appRegistration: AppRegistration) = appIdCacheLock.withLock {
        val key = "${appRegistration.instanceId}/${appRegistration.fcmToken}"
        appIdCache.getOrPut(key) {
            val bytes = key.encodeToByteArray()
            val sha256 = CryptoUtils.sha256(bytes)
            sha256.encoreUrlSafeBase64()
        }
    }

    /**
     * The cache key is "$printerName/$romVersion", and the PBKDF2 parameters come from
     * CryptoUtils.
     */
    private suspend fun deriveEncryptionKey(): ByteArray {
        val (printerName, romVersion) = getIdBaseValues()
        val key = "$printerName/$romVersion"
        return encryptionKeyLock.withLock {
            encryptionKeyCache.getOrPut(key) {
                val password = printerName.encodeToByteArray()
                val salt = romVersion.encodeToByteArray()
                CryptoUtils.pbkdf2(password, salt)
            }
        }
    }

    /**
     * Only '/' and '+' are swapped; the '=' padding is kept.
     */
    private fun ByteArray.encoreUrlSafeBase64() = this
        .encodeBase64()
        .replace("/", "_")
        .replace("+", "-")

    /**
     * Arguments are positional, so their order must match the CentauriCompanionAppRegistration
     * constructor; the expiry is now plus expireInSecs, or now plus 1,209,600 seconds (14 days)
     * when that is null, in epoch seconds.
     */
    internal fun AppRegistration.map() = CentauriCompanionAppRegistration(
        fcmToken,
        fcmTokenFallback,
        activityAutoStartToken,
        instanceId,
        displayName,
        displayDescription,
        model,
        appVersion,
        appBuild,
        appLanguage,
        (Clock.System.now() + (expireInSecs?.seconds ?: 14.days)).epochSeconds,
        excludeNotifications,
    )

    /**
     * Every field is nullable so that single-field events decode into partial statuses.
     */
    @Serializable
    data class CompanionStatus(
        @Serializable(SafeBooleanSerializer::class) val active: Boolean? = null,
        val version: String? = null,
        val encryptionKey: String? = null,
        val serviceName: String? = null,
        @Serializable(InstantSerializer::class) val lastSeen: Instant? = null,
    )

    @Serializable
    data class FirebaseEvent(
        val path: String?,
        val data: JsonElement?,
    )

    /**
     * These caches and locks are static, so every subclass and instance shares them for the life
     * of the process.
     */
    companion object {
        private const val DatabaseUrlApps = "https://database-apps.example"
        private const val DatabaseUrlCompanion = "https://database-status.example"
        private const val Tag = "FirebaseOctoAppCompanionApi"

        private val printerIdLock = Mutex()
        private val encryptionKeyLock = Mutex()
        private val appIdCacheLock = Mutex()
        private val printerIdCache = mutableMapOf<String, String>()
        private val appIdCache = mutableMapOf<String, String>()
        private val encryptionKeyCache = mutableMapOf<String, ByteArray>()

        // This is a single lazily built client; with expectSuccess, HTTP errors throw, and in the
        // status flow that triggers a retry.
        val httpClient by lazy {
            HttpClient {
                expectSuccess = true
                followRedirects = true
                install(Logging) {
                    logger = StyledLogger("HTTP/FirebaseOctoAppCompanionApi")
                    level = LogLevel.INFO
                }
                install(HttpTimeout) {
                    connectTimeoutMillis = 15.seconds.inWholeMilliseconds
                    socketTimeoutMillis = Int.MAX_VALUE.toLong()
                }
            }
        }
    }

}
