/*
 * Builds the Settings for a Centauri connection from mostly fixed data: one MJPEG webcam on port
 * 3031 of the active host, ABS, PETG and PLA temperature presets for the nozzle and bed, and the
 * companion plugin state. The companion state comes from the latest companion status held by the
 * event handler. The finished object is stamped with a hash derived from its own hashCode, and
 * getSettingsHash rebuilds the settings just to read that hash.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.sharedcommon.utils.getString

import io.github.aakira.napier.Napier

import kotlin.math.absoluteValue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

class CentauriSettingsApi(private val connection: CentauriConnection) : SettingsApi {
    private val tag = "CentauriSettingsApi"

    /**
     * A new object is built on every call. The hash is the absolute value of the built object's
     * hashCode written in lowercase hex, so a hashCode of -255 becomes "ff". The preset component
     * ids centauri_nozzle and centauri_bed are shared across presets. The nozzle and bed targets
     * are 250 and 90 for ABS, 250 and 70 for PETG, and 225 and 55 for PLA.
     */
    override suspend fun getSettings(): Settings = Settings(
        webcam = WebcamSettings(
            listOf(
                WebcamSettings.Webcam(
                    "Centauri",
                    "Centauri",
                    "Elegoo JPEG",
                    "http://%ACTIVE_HOST%:3031/video",
                    type = WebcamSettings.Webcam.Type.CentauriMjpeg,
                ),
            ),
        ),
        temperaturePresets = listOf(
            Settings.TemperaturePreset(
                "ABS",
                components = listOf(
                    Settings.TemperaturePreset.Component(
                        id = "centauri_nozzle",
                        name = getString("general___hotend"),
                        target = 250f,
                        tool = true
                    ),
                    Settings.TemperaturePreset.Component(
                        id = "centauri_bed",
                        name = getString("general___bed"),
                        target = 90f,
                        bed = true,
                    ),
                )
            ),
            Settings.TemperaturePreset(
                "PETG",
                components = listOf(
                    Settings.TemperaturePreset.Component(
                        id = "centauri_nozzle",
                        name = getString("general___hotend"),
                        target = 250f,
                        tool = true
                    ),
                    Settings.TemperaturePreset.Component(
                        id = "centauri_bed",
                        name = getString("general___bed"),
                        target = 70f,
                        bed = true,
                    ),
                )
            ),
            Settings.TemperaturePreset(
                "PLA",
                components = listOf(
                    Settings.TemperaturePreset.Component(
                        id = "centauri_nozzle",
                        name = getString("general___hotend"),
                        target = 225f,
                        tool = true
                    ),
                    Settings.TemperaturePreset.Component(
                        id = "centauri_bed",
                        name = getString("general___bed"),
                        target = 55f,
                        bed = true,
                    ),
                )
            ),
        ),
        plugins = Settings.PluginSettingsGroup(
            octoAppCompanion = connection.eventHandler.companionStatus.value?.let { status ->
                // Companion counts as active only if it was seen within the last 45 minutes
                val active = status.active?.let { isActive ->
                    isActive && status.lastSeen?.let { it > Clock.System.now() - 45.minutes } == true
                }
                // active stays null when the companion reports no active flag, and it is false
                // when lastSeen is missing. For example, active true with lastSeen 50 minutes ago
                // gives false.
                Napier.d(tag = tag, message = "[ECD] Determined OctoAppCompanion status: $status => $active")
                // installed carries the computed active value rather than the raw flag. When no
                // companion status has been received at all, octoAppCompanion is null.
                Settings.OctoAppCompanion(
                    encryptionKey = status.encryptionKey,
                    installed = active,
                    version = status.version,
                    serviceName = status.serviceName,
                    lastSeenAt = status.lastSeen,
                )
            }
        )
    ).let { it.copy(hash = it.hashCode().absoluteValue.toString(16)) }

    /**
     * Rebuilds the full settings on every call just to return their hash. That includes resolving
     * the preset strings and reading the current companion status.
     */
    override suspend fun getSettingsHash() = getSettings().hash ?: "nohash"
}
