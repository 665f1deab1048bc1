/*
 * A tree of kotlinx.serialization types, so Settings can be written to JSON and read back. Every
 * top-level field and every plugin section has a default, so JSON lacking one decodes to that
 * default instead of failing. Data objects stand for features that need no data beyond being
 * present.
 */
package de.norlevo.octoapp.engine.models.settings

import kotlinx.serialization.Serializable
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The printer's settings as the app uses them, merged from what the printer and its plugins report.
 * hash identifies a version of the settings; internalExtras holds raw configuration sections by
 * name for the engine's own use.
 */
@Serializable
data class Settings(
    val webcam: WebcamSettings = WebcamSettings(),
    val plugins: PluginSettingsGroup = PluginSettingsGroup(),
    val bedMesh: BedMesh? = null,
    val temperaturePresets: List<TemperaturePreset> = emptyList(),
    val cooldownPreset: TemperaturePreset? = null,
    val terminalFilters: List<TerminalFilter> = emptyList(),
    val appearance: Appearance = Appearance(),
    val hash: String? = null,
    val babyStepIntervals: List<Float> = listOf(0.01f, 0.025f, 0.05f, 0.1f),
    val internalExtras: Map<String, JsonElement?> = emptyMap(),
) {
    /**
     * A named filter for the terminal; regex stays a plain string and is not compiled here.
     */
    @Serializable
    data class TerminalFilter(
        val name: String,
        val regex: String,
    )

    /**
     * A named preset of target temperatures, one entry per component, with optional G-code.
     */
    @Serializable
    data class TemperaturePreset(
        val name: String,
        val gcode: String? = null,
        val components: List<Component>,
    ) {
        /**
         * tool, bed and chamber mark the kind of component and all default to false, so each must
         * be set explicitly to apply.
         */
        @Serializable
        data class Component(
            val id: String,
            val name: String,
            val target: Float? = null,
            val tool: Boolean = false,
            val bed: Boolean = false,
            val chamber: Boolean = false,
        )
    }

    @Serializable
    data class Appearance(
        val name: String? = null,
        val color: Colors? = null,
    ) {
        /**
         * Two schemes, primary and normal, each holding a dark and a light colour.
         */
        @Serializable
        data class Colors(
            val primary: ColorScheme,
            val normal: ColorScheme,
        )

        @Serializable
        data class ColorScheme(
            val dark: HexColor,
            val light: HexColor,
        )
    }

    /**
     * One section per plugin or firmware feature, each null by default, so JSON without that key
     * leaves it unset.
     */
    @Serializable
    data class PluginSettingsGroup(
        val octoAppCompanion: OctoAppCompanion? = null,
        val octoEverywhere: OctoEverywhere? = null,
        val obico: Obico? = null,
        val spoolman: Spoolman? = null,
        val moonrakerPowerDevices: MoonrakerPowerDevices? = null,
        val klipperBedLeveling: KlipperBedLeveling? = null,
        val wS281x: WS281x? = null,
    )

    /**
     * serviceName and lastSeenAt default to null; encryptionKey, installed and version have no
     * default and must be passed when constructing one.
     */
    @Serializable
    data class OctoAppCompanion(
        val encryptionKey: String?,
        val installed: Boolean?,
        val version: String?,
        val serviceName: String? = null,
        val lastSeenAt: Instant? = null,
    )

    /**
     * Carries no data; a non-null value in PluginSettingsGroup alone marks the plugin, as with
     * Obico and WS281x below.
     */
    @Serializable
    data object OctoEverywhere

    @Serializable
    data object Obico

    @Serializable
    data object WS281x

    /**
     * Has no fields, so only its presence carries meaning; being a plain class, its instances
     * compare by identity.
     */
    @Serializable
    class Spoolman

    @Serializable
    data class MoonrakerPowerDevices(
        val devices: List<Device>,
    ) {
        @Serializable
        data class Device(
            val device: String,
            val type: String,
        )
    }

    /**
     * A height map of the bed; matrix rows follow axisY, columns axisX.
     */
    @Serializable
    data class BedMesh(
        val command: String,
        val colorScale: List<Pair<Float, HexColor>> = emptyList(),
        val matrix: List<List<Float>> = emptyList(),
        val axisX: List<Float> = emptyList(),
        val axisY: List<Float> = emptyList(),
        val floor: Float = 0f,
        val ceiling: Float = 0f,
        val currentProfile: String? = null,
        val profiles: List<Profile> = emptyList(),
    ) {
        @Serializable
        data class Profile(
            val dbKey: String,
            val label: String,
            val command: String,
        )

        companion object {
            /**
             * Three colour stops at 0, 0.5 and 1; BedMesh.colorScale itself defaults to an empty
             * list, not to this scale.
             */
            val defaultMoonrakerColorScale = listOf(
                0f to HexColor("#4A89DC"),
                0.5f to HexColor("#8CC152"),
                1f to HexColor("#DA4453"),
            )
        }
    }

    /**
     * The bed levelling helpers Klipper offers; a null section is not configured.
     */
    @Serializable
    data class KlipperBedLeveling(
        val quadGantryLevel: QuadGantryLevel? = null,
        val bedMeshCalibrate: BedMeshCalibrate? = null,
        val nozzle: Boolean? = null,
        val probe: Boolean? = null,
        val bedScrews: BedScrews? = null,
        val zTiltAdjust: ZTiltAdjust? = null,
        val screwsTiltAdjust: ScrewsTiltAdjust? = null,
    ) {
        /**
         * Data objects here carry no settings; being non-null is all they say.
         */
        @Serializable
        data object QuadGantryLevel

        @Serializable
        data object BedMeshCalibrate

        @Serializable
        data object ZTiltAdjust

        @Serializable
        data class BedScrews(val screws: List<Screw>) {
            @Serializable
            data class Screw(val name: String, val x: Float, val y: Float)
        }

        @Serializable
        data class ScrewsTiltAdjust(
            val screws: List<Screw>,
            val threadDirection: String,
        ) {
            /**
             * Same fields as BedScrews.Screw but a separate type, so the two don't convert into
             * each other.
             */
            @Serializable
            data class Screw(val name: String, val x: Float, val y: Float)
        }
    }
}
