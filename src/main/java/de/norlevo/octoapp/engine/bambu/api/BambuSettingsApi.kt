/*
 * Builds the printer settings for a Bambu connection: three fixed temperature presets, one camera
 * entry chosen by printer model, and an OctoApp Companion status. The companion status merges two
 * sources. One is the latest status held by the connection's event handler. The other is a plugin
 * file read through the files API, with a per-printer key-value cache as a fallback when that read
 * fails. The settings hash reruns the whole build, including the file download and the cache
 * write.
 */
package de.norlevo.octoapp.engine.bambu.api

import com.russhwolf.settings.Settings as KeyValueStore
import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.bambu.Constants.BambuCameraPort
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.exceptions.FileAccessViaOctoEverywhereException
import de.norlevo.octoapp.engine.bambu.exceptions.FileNotFoundOnBambuFtpException
import de.norlevo.octoapp.engine.bambu.models.BambuCompanionPluginStatus
import de.norlevo.octoapp.engine.bambu.models.BambuPrinterModel
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.settings.Settings.OctoAppCompanion
import de.norlevo.octoapp.engine.models.settings.Settings.TemperaturePreset
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.ext.readFully
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.nullable
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

/**
 * The cache is shared per printer through a key built from the serial number, so printers on one
 * store keep separate companion entries.
 */
internal class BambuSettingsApi(
    private val connection: BambuConnection,
    private val filesApi: BambuFilesApi,
    private val cache: KeyValueStore,
) : SettingsApi {

    private companion object {
        private const val tag = "BambuSettingsApi"
    }

    /**
     * Keyed by serial number, so a cached companion status is only reused for the same printer.
     */
    private val BambuConnection.companionCacheKey get() = "companion_cache_${settings.serialNumber}"

    /**
     * Each call rebuilds everything and reads the printer model, the event handler's companion
     * status and the plugin file, so nothing here is memoised between calls.
     */
    override suspend fun getSettings(): Settings {
        // Waits at most the request timeout for the first model other than Unknown; on timeout the
        // model stays Unknown and the camera choice below follows Unknown's hasRtspCamera.
        val model = withTimeoutOrNull(connection.settings.general.timeouts.requestTimeout) {
            connection.eventHandler.bambuModel.first { it != BambuPrinterModel.Unknown }
        } ?: BambuPrinterModel.Unknown
        val presets = listOf(
            TemperaturePreset(
                name = "ABS",
                components = listOf(
                    TemperaturePreset.Component("tool0", getString("general___hotend"), 250f, tool = true),
                    TemperaturePreset.Component("bed", getString("general___bed"), 90f, bed = true),
                ),
            ),
            TemperaturePreset(
                name = "PETG",
                components = listOf(
                    TemperaturePreset.Component("tool0", getString("general___hotend"), 250f, tool = true),
                    TemperaturePreset.Component("bed", getString("general___bed"), 70f, bed = true),
                ),
            ),
            TemperaturePreset(
                name = "PLA",
                components = listOf(
                    TemperaturePreset.Component("tool0", getString("general___hotend"), 225f, tool = true),
                    TemperaturePreset.Component("bed", getString("general___bed"), 55f, bed = true),
                ),
            )
        )

        // RTSP-capable models get an rtsps URL on port 322 with the access code embedded; all
        // others get a raw TCP stream on the Bambu camera port. %ACTIVE_HOST% is left as a
        // placeholder in both URLs.
        val webcams = if (model.hasRtspCamera) {
            listOf(
                WebcamSettings.Webcam(
                    "Bambu Lab",
                    "Bambu Lab",
                    "Bambu Lab RTSP",
                    "rtsps://bblp:${connection.settings.accessCode}@%ACTIVE_HOST%:322/streaming/live/1",
                    snapshotUrl = null,
                    type = WebcamSettings.Webcam.Type.BambuLabRtsp,
                    extras = WebcamSettings.Webcam.Extras.BambuExtras(
                        username = "bblp",
                        password = connection.settings.accessCode,
                        tlsCert = Constants.bambuTlsCert.joinToString("\n")
                    )
                )
            )
        } else {
            listOf(
                WebcamSettings.Webcam(
                    "Bambu Lab",
                    "Bambu Lab",
                    "Bambu Lab JPEG",
                    "tcp://%ACTIVE_HOST%:$BambuCameraPort",
                    snapshotUrl = null,
                    type = WebcamSettings.Webcam.Type.BambuLabMjpeg,
                    extras = WebcamSettings.Webcam.Extras.BambuExtras(
                        username = "bblp",
                        password = connection.settings.accessCode,
                        tlsCert = Constants.bambuTlsCert.joinToString("\n")
                    )
                )
            )
        }

        val webcamSetting = WebcamSettings(
            webcams = webcams,
        )

        // Merge data from Bambu FTP and the latest companion status known to the event handler
        val genericStatus = connection.eventHandler.companionStatus.value?.let { c ->
            OctoAppCompanion(
                encryptionKey = c.encryptionKey,
                installed = c.active?.let { active -> active && c.lastSeen?.let { it > Clock.System.now() - 45.minutes } ?: false },
                version = c.version,
                serviceName = c.serviceName,
                lastSeenAt = c.lastSeen,
            )
        }
        // Yields a fresh status when the file downloads, null when the file is absent, or the
        // cached status when any other exception is thrown.
        val ftpStatus = try {
            val json = filesApi.downloadFile(
                FileObject.File(
                    name = "plugin",
                    path = "/octoapp_db/plugin",
                    origin = FileOrigin.Gcode,
                ),
                {},
            ) { channel ->
                engineJson.decodeFromString(BambuCompanionPluginStatus.serializer(), channel.readFully().decodeToString())
            }

            // A fresh file counts as installed only if lastSeenAt is under 15 minutes old; a
            // missing lastSeenAt means not installed.
            OctoAppCompanion(
                encryptionKey = json.encryptionKey,
                installed = json.lastSeenAt?.let { it > (Clock.System.now() - 15.minutes) } ?: false,
                version = json.pluginVersion,
                serviceName = null,
                lastSeenAt = json.lastSeenAt,
            ).also {
                Napier.d(tag = tag, message = "Caching OctoApp Companion plugin information: $it")
                // Stored on every successful read so a later failed download can still report the
                // plugin.
                cache.putString(connection.companionCacheKey, settingsJson.encodeToString(OctoAppCompanion.serializer(), it))
            }
        } catch (e: FileNotFoundOnBambuFtpException) {
            // No plugin if file is missing. Ignore fallback cache and return here
            null
        } catch (e: Exception) {
            // A missing or undecodable cache entry both give null, so the fallback never throws.
            val cachedFtp = cache.getStringOrNull(connection.companionCacheKey)?.let {
                try {
                    settingsJson.decodeFromString(OctoAppCompanion.serializer().nullable, it)
                } catch (e: Exception) {
                    Napier.e(tag = "Settings", message = "Failed to deserialize ${OctoAppCompanion::class.qualifiedName} from $it", throwable = e)
                    null
                }
            }

            // Checks both the exception and its direct cause, because the OctoEverywhere error may
            // arrive wrapped; it is only a warning since the cache is used instead.
            if (e.cause is FileAccessViaOctoEverywhereException || e is FileAccessViaOctoEverywhereException) {
                Napier.w(tag = tag, message = "Unable to refresh plugin information via OctoEverywhere, reusing cached: $cachedFtp")
            } else {
                Napier.e(tag = tag, message = "Failed to download plugin, reusing cached: $cachedFtp", throwable = e)
            }

            // The cached copy gets a looser window: installed if last seen within 7 days, e.g.
            // seen 3 days ago gives true where a fresh read would give false.
            cachedFtp?.copy(
                installed = cachedFtp.lastSeenAt?.let { it > (Clock.System.now() - 7.days) } ?: false,
            )
        }

        // When only one source has a status it is used as is; when neither has one the result is
        // null.
        val companionStatus = if (ftpStatus == null || genericStatus == null) {
            ftpStatus ?: genericStatus
        } else {
            // The event handler's values win for key, version and service name, and installed is
            // true if either source says so. For example, a file seen 20 minutes ago (false) and
            // an active handler status seen 20 minutes ago (true under its 45-minute window) merge
            // to true.
            OctoAppCompanion(
                encryptionKey = genericStatus.encryptionKey ?: ftpStatus.encryptionKey,
                installed = ftpStatus.installed == true || genericStatus.installed == true,
                version = genericStatus.version ?: ftpStatus.version,
                serviceName = genericStatus.serviceName ?: ftpStatus.serviceName,
                lastSeenAt = listOfNotNull(ftpStatus.lastSeenAt, genericStatus.lastSeenAt).maxOrNull(),
            )
        }

        Napier.d(tag = tag, message = "Fused OctoApp Companion status: ftp=$ftpStatus firebase=$genericStatus => $companionStatus")

        return Settings(
            webcamSetting,
            Settings.PluginSettingsGroup(
                octoAppCompanion = companionStatus
            ),
            null,
            presets,
        )
    }

    /**
     * Int.toULong sign-extends, so a negative hash such as -1 renders as ffffffffffffffff. The
     * hash therefore changes whenever any merged field, including the time-dependent installed
     * flag, changes.
     */
    override suspend fun getSettingsHash() = getSettings().hashCode().toULong().toString(16)
}
