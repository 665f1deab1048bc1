/*
 * Builds the settings for a Centauri 2 printer. They hold one MJPEG webcam on port 8080 of the
 * active host and three fixed nozzle/bed temperature presets. They also hold OctoApp companion
 * data taken from the event handler's current companion status. Only the companion part can change
 * between calls. The settings hash comes from the settings object's own hashCode, so it changes
 * whenever companion status, version or last-seen time changes. getSettingsHash rebuilds the full
 * settings on each call to get it.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlin.math.absoluteValue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

/**
 * Log tag for the companion status debug line.
 */
private const val tag = "Centauri2SettingsApi"

class Centauri2SettingsApi(
    private val connection: Centauri2Connection,
) : SettingsApi {

    override suspend fun getSettings(): Settings {
        // The nozzle component id "carbon2_nozzle" is the same id the printer profile gives its
        // only extruder. The bed uses "carbon2_bed".
        return Settings(
            webcam = WebcamSettings(
                webcams = listOf(
                    WebcamSettings.Webcam(
                        service = "Centauri2",
                        // Centauri 2 MJPEG stream
                        urlStream = "http://%ACTIVE_HOST%:8080/video",
                        id = "Centauri2",
                        displayName = "Centauri 2 MJPEG",
                        type = WebcamSettings.Webcam.Type.Mjpeg
                    )
                ),
            ),
            temperaturePresets = listOf(
                Settings.TemperaturePreset(
                    name = "ABS",
                    components = listOf(
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_nozzle",
                            tool = true,
                            target = 250f,
                            name = getString("general___hotend"),
                        ),
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_bed",
                            bed = true,
                            target = 90f,
                            name = getString("general___bed"),
                        )
                    )
                ),
                Settings.TemperaturePreset(
                    name = "PETG",
                    components = listOf(
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_nozzle",
                            tool = true,
                            target = 250f,
                            name = getString("general___hotend"),
                        ),
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_bed",
                            bed = true,
                            target = 70f,
                            name = getString("general___bed"),
                        )
                    )
                ),
                Settings.TemperaturePreset(
                    name = "PLA",
                    components = listOf(
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_nozzle",
                            tool = true,
                            target = 225f,
                            name = getString("general___hotend"),
                        ),
                        Settings.TemperaturePreset.Component(
                            id = "carbon2_bed",
                            bed = true,
                            target = 55f,
                            name = getString("general___bed"),
                        )
                    )
                )
            ),
            plugins = Settings.PluginSettingsGroup(
                octoAppCompanion = (connection.eventHandler.companionStatus.value)?.let { status ->
                    // Companion counts as active only if it was seen within the last 45 minutes
                    val active = status.active?.let {
                        // A null active flag leaves installed null. A true flag counts only if
                        // lastSeen is non-null and newer than 45 minutes ago. For example, true
                        // with lastSeen 30 minutes ago gives true. True with lastSeen 50 minutes
                        // ago, or with no lastSeen, gives false. A false flag always gives false.
                        it && (status.lastSeen?.let { it > Clock.System.now() - 45.minutes } ?: false)
                    }
                    // Logs the raw status next to the derived flag, which helps when the companion
                    // shows as not installed.
                    Napier.d("Determined OctoAppCompanion status: $status => $active", tag = tag)
                    // When the event handler has no companion status, the whole octoAppCompanion
                    // entry is null.
                    Settings.OctoAppCompanion(
                        installed = active,
                        encryptionKey = status.encryptionKey,
                        lastSeenAt = status.lastSeen,
                        version = status.version,
                        serviceName = status.serviceName
                    )
                }
            )
        ).let { it.copy(hash = it.hashCode().absoluteValue.toString(16)) }
    }

    /**
     * The hash is the absolute value of the hashCode of the settings built without a hash, written
     * in base 16. For example, a hashCode of -255 gives "ff".
     */
    override suspend fun getSettingsHash() = getSettings().hash ?: "nohash"
}
