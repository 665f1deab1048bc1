/*
 * Builds one Settings object from the inputs gathered from a Moonraker printer: the Moonraker
 * webcam list, the Mainsail, Fluidd, legacy webcam and companion databases, service states, power
 * devices, the printer config file and the live bed mesh. The extension map() is the only entry
 * point and calls one private mapper for each area, then assembles the results positionally. Most
 * of these mappers catch their own exceptions, log them through Napier and return null or an empty
 * value, so one malformed section drops only itself and not the whole result. The preferred
 * interface decides which UI databases may feed presets, Fluidd cameras, appearance and baby-step
 * intervals. Webcams come from the Moonraker list plus Fluidd cameras, and the legacy database is
 * used only when that combined list is empty.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.framework.guessWebcamUrlType
import de.norlevo.octoapp.engine.framework.isGo2RtcWebRtcUrl
import de.norlevo.octoapp.engine.framework.toGo2RtcWsUrl
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.engine.models.settings.WebcamSettings.Webcam
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedMesh
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFluiddDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLegacyWebcamDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMainsailDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOctoAppDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPowerDevices
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo.SystemInfo.ServiceState.ActiveState.Active
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebcamList
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import de.norlevo.octoapp.engine.moonraker.ext.description
import de.norlevo.octoapp.engine.moonraker.ext.obico
import de.norlevo.octoapp.engine.moonraker.ext.octoEverywhere
import de.norlevo.octoapp.engine.moonraker.ext.octoapp
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared log tag for every Napier call in this file.
 */
private const val tag = "MoonrakerSettingsMapper"

internal fun MoonrakerSettingsMapperInput.map(): Settings {
    // Only use the databases of the interfaces the user prefers
    val mainsailDatabase = this.mainsailDatabase.takeIf {
        // MoonrakerMixed enables both databases. Any other interface value nulls both, so presets
        // end up empty, appearance falls to its default and baby-step intervals come from the
        // default Settings.
        preferredInterface in listOf(SystemInfo.Interface.MoonrakerMainsail, SystemInfo.Interface.MoonrakerMixed)
    }
    val fluiddDatabase = this.fluiddDatabase.takeIf {
        preferredInterface in listOf(SystemInfo.Interface.MoonrakerFluidd, SystemInfo.Interface.MoonrakerMixed)
    }

    // Mainsail presets come before Fluidd presets. A mapper that fails returns null and is dropped
    // by listOfNotNull, so the other interface's presets still come through.
    val temperaturePresets = listOfNotNull(
        mainsailDatabase?.let { mapTemperaturePresets(it) },
        fluiddDatabase?.let { mapTemperaturePresets(it) },
    ).flatten()

    // A cooldown preset is always produced, even without a Mainsail database, in which case it
    // uses the default G-code.
    val cooldownTemperaturePreset = createCoolDownProfile(mainsailDatabase)

    // The Moonraker list is mapped first and keeps its multiCam flag, and the plus operator below
    // appends the Fluidd cameras. A null or failed Fluidd mapping adds nothing.
    val webcam = map(webcamList) + mapCameras(fluiddDatabase)

    // Mainsail wins when both databases are enabled. A failed mapping yields null and falls
    // through to Fluidd, then to the default appearance.
    val appearance = mainsailDatabase?.let { mapAppearance(it) }
        ?: fluiddDatabase?.let { mapAppearance(it) }
        ?: Settings.Appearance()

    // Power devices and bed leveling are mapped only when their inputs are present. Spoolman is
    // reported only when the system info components list contains the literal "spoolman".
    val pluginSettings = Settings.PluginSettingsGroup(
        octoAppCompanion = mapCompanionSettings(serviceStates to octoAppDatabase),
        octoEverywhere = serviceStates.octoEverywhere?.let { Settings.OctoEverywhere },
        obico = serviceStates.obico?.let { Settings.Obico },
        spoolman = info?.components?.let { if ("spoolman" in it) Settings.Spoolman() else null },
        moonrakerPowerDevices = powerDevices?.let { map(it) },
        klipperBedLeveling = printerConfigFile?.let { mapBedLeveling(it) },
    )

    val terminalFilters = createTerminalFilters()

    // The config's bed_mesh section decides whether a refresh-only mesh exists. The live bed mesh
    // can still replace it with a full mesh.
    val mesh = map(bedMesh, printerConfigFile?.config?.get("bed_mesh"))

    // Keeps only the config sections whose names appear in printerObjects. This is an empty map
    // when there is no config file.
    val sourceConfiguration = printerConfigFile?.config?.filterKeys {
        it in printerObjects
    }.orEmpty()

    // Picks the first non-empty source in order: Fluidd Z adjust distances, Mainsail Z offsets,
    // then the default Settings value. An empty list from an interface counts as missing, so it
    // never replaces the default.
    val babyStepIntervals = listOfNotNull(
        fluiddDatabase?.uiSettings?.general?.zAdjustDistances?.takeIf { it.isNotEmpty() },
        mainsailDatabase?.control?.offsetsZ.takeIf { it?.isNotEmpty() == true },
        Settings().babyStepIntervals
    ).first()

    // Arguments are positional, so their order must stay in step with the Settings constructor.
    return Settings(
        webcam,
        pluginSettings,
        mesh,
        temperaturePresets,
        cooldownTemperaturePreset,
        terminalFilters,
        appearance,
        null,
        babyStepIntervals,
        sourceConfiguration,
    ).let {
        // Fall back to the legacy webcam database if no webcams are configured
        if (it.webcam.webcams.isEmpty()) {
            // This replaces the whole webcam settings, not just the list. Without a legacy
            // database it uses a default WebcamSettings.
            it.copy(webcam = legacyWebcamDatabase?.let { database -> map(database) } ?: WebcamSettings())
        } else {
            it
        }
    }
}

/**
 * The regex matches lines made only of name:actual /target groups. For example, "T0:210.0 /210.0
 * B:60.0 /60.0" matches, with the name as letters or underscores plus at most one digit.
 */
private fun createTerminalFilters() = listOf<Settings.TerminalFilter>(
    Settings.TerminalFilter(
        name = "Suppress temperature messages",
        regex = "^(([a-zA-Z_]+\\d?:)\\d+.\\d+\\s/\\d+.\\d+\\s?)+$",
    )
)

/**
 * Null entries and devices without a name are skipped, and a missing type becomes "other". A null
 * devices list or any exception yields null, which leaves power devices out of the plugin
 * settings.
 */
private fun map(powerDevices: MoonrakerPowerDevices): Settings.MoonrakerPowerDevices? = try {
    powerDevices.devices?.filterNotNull()?.mapNotNull { device ->
        Napier.d(tag = tag, message = "Mapping power device ${device.device} from Moonraker")
        device.device?.let {
            Settings.MoonrakerPowerDevices.Device(
                device = it,
                type = device.type ?: "other",
            )
        }
    }?.let { Settings.MoonrakerPowerDevices(it) }
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Moonraker power devices", throwable = e)
    null
}

/**
 * The pair holds the service-state map and the companion database.
 */
private fun mapCompanionSettings(value: Pair<Map<String, MoonrakerSystemInfo.SystemInfo.ServiceState>?, MoonrakerOctoAppDatabase?>): Settings.OctoAppCompanion? = try {
    val octoApp = value.first?.let { it.octoapp }
    val lastSeenAt = value.second?.public?.lastSeenAt
    // A missing lastSeenAt is treated as the distant past, so the elapsed time is huge and the
    // time-based branch can never match.
    val sinceLastUpdate = Clock.System.now() - (lastSeenAt ?: Instant.DISTANT_PAST)
    // Branch order matters. A known service always wins, even with a stale lastSeenAt, and then
    // counts as installed only when its active state is Active. For example, a service-less
    // companion seen 10 minutes ago is reported installed, while one seen 45 minutes ago yields
    // null.
    when {
        // Companion service is known, report it with the most recent information
        octoApp != null -> {
            Napier.d(tag = tag, message = "Plugin last seen $sinceLastUpdate ago ($lastSeenAt), service ${octoApp.name} is ${octoApp.state?.activeState}: ${value.first.description}")
            // The service branch sets serviceName but leaves lastSeenAt unset. The time branch
            // does the reverse.
            Settings.OctoAppCompanion(
                encryptionKey = value.second?.public?.encryptionKey,
                installed = octoApp.state?.activeState == Active,
                version = value.second?.public?.pluginVersion,
                serviceName = octoApp.name,
            )
        }
        // Service state is unknown, assume the companion is installed if it was seen within the last 30 minutes
        lastSeenAt != null && sinceLastUpdate < 30.minutes -> {
            Napier.d(
                tag = tag,
                message = "Plugin service missing but was last seen $sinceLastUpdate ago ($lastSeenAt)"
            )
            Settings.OctoAppCompanion(
                encryptionKey = value.second?.public?.encryptionKey,
                installed = true,
                version = value.second?.public?.pluginVersion,
                lastSeenAt = value.second?.public?.lastSeenAt,
            )
        }
        // We don't have a companion installed at all
        else -> {
            Napier.d(tag = tag, message = "Missing companion service state and lastSeenAt, assuming no companion (${value.first.description})")
            null
        }
    }
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Companion service state", throwable = e)
    null
}

/**
 * Mainsail stores presets as a map, so the key serves as the fallback name. Only the mapped values
 * are returned. Any exception returns null for all Mainsail presets.
 */
private fun mapTemperaturePresets(mainsailDatabase: MoonrakerMainsailDatabase) = try {
    mainsailDatabase.presets?.presets?.mapValues {
        Napier.d(tag = tag, message = "Mapping temperature profile ${it.value.name} from Mainsail")
        val name = it.value.name ?: it.key
        // Blank G-code becomes null. A component is dropped when it is switched off or has no
        // value. Bed, chamber and tool flags come from the component id, so "extruder1" counts as
        // a tool.
        Settings.TemperaturePreset(
            name = name,
            gcode = it.value.gcode?.takeIf { it.isNotBlank() },
            components = it.value.values.orEmpty().mapNotNull { (component, valuesMap) ->
                if (valuesMap.bool == false || valuesMap.value == null) return@mapNotNull null
                Settings.TemperaturePreset.Component(
                    id = component,
                    name = component.convertToMoonrakerComponentLabel(),
                    target = valuesMap.value?.toFloat() ?: 0f,
                    bed = component == "heater_bed",
                    chamber = component == "heater_chamber",
                    tool = component.startsWith(prefix = "extruder")
                )
            }
        )
    }?.values
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Mainsail temperature profiles", throwable = e)
    null
}

/**
 * Fluidd presets are a list. The name falls back to the id, then to "???", and a component is
 * dropped when it is inactive or has no value.
 */
private fun mapTemperaturePresets(fluiddDatabase: MoonrakerFluiddDatabase) = try {
    fluiddDatabase.uiSettings?.dashboard?.tempPresets?.map { presetConfig ->
        Napier.d(tag = tag, message = "Mapping temperature profile ${presetConfig.name} from Fluidd")
        Settings.TemperaturePreset(
            name = presetConfig.name ?: presetConfig.id ?: "???",
            gcode = presetConfig.gcode?.takeIf { it.isNotBlank() },
            components = presetConfig.values.orEmpty().mapNotNull { (component, valuesMap) ->
                if (valuesMap.active == false || valuesMap.value == null) return@mapNotNull null
                Settings.TemperaturePreset.Component(
                    id = component,
                    name = component.convertToMoonrakerComponentLabel(),
                    target = valuesMap.value?.toFloat() ?: 0f,
                    bed = component == "heater_bed",
                    chamber = component == "heater_chamber",
                    tool = component.startsWith(prefix = "extruder"),
                )
            }
        )
    }
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Fluidd temperature profiles", throwable = e)
    null
}

/**
 * Iterates the legacy database entries keyed by webcam id. Null and disabled entries are skipped,
 * and a failure yields an empty webcam list.
 */
private fun map(database: MoonrakerLegacyWebcamDatabase): WebcamSettings = try {
    WebcamSettings(
        webcams = database.mapNotNull {
            if (it.value == null) {
                Napier.d(tag = tag, message = "Mapping webcam ${it.key} from legacy database, but value is null!")
                return@mapNotNull null
            }

            if (it.value?.enabled == false) {
                return@mapNotNull null
            }

            Napier.d(tag = tag, message = "Mapping webcam ${it.key} from legacy database")
            val (flipH, flipV, rotate90) = mapImageTransform(
                rotation = it.value?.rotation?.toInt() ?: 0,
                flipH = it.value?.flipX == true,
                flipV = it.value?.flipY == true,
            )

            // Service is prefixed with "legacy", for example "legacy:mjpegstreamer", or just
            // "legacy" when none is set. Only the three MJPEG services get a type, and every other
            // service leaves type null.
            Webcam(
                id = it.key,
                service = listOfNotNull("legacy", it.value?.service).joinToString(separator = ":"),
                displayName = it.value?.name ?: "???",
                urlStream = it.value?.urlStream,
                flipH = flipH,
                flipV = flipV,
                rotate90 = rotate90,
                videoAspectRatio = "16:9",
                canSnapshot = false,
                extras = null,
                type = when (it.value?.service) {
                    "mjpegstreamer-adaptive",
                    "uv4l-mjpeg",
                    "mjpegstreamer" -> Webcam.Type.Mjpeg

                    else -> null
                },
            )
        }
    )
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map legacy webcam database", throwable = e)
    WebcamSettings(emptyList())
}

/**
 * Null and disabled cameras are dropped. A null database or any exception ends as an empty list
 * through orEmpty.
 */
private fun mapCameras(fluiddDatabase: MoonrakerFluiddDatabase?) = try {
    fluiddDatabase?.cameras?.cameras?.filterNotNull()?.filter { it.enabled != false }?.map {
        Napier.d(tag = tag, message = "Mapping webcam ${it.id} from Fluidd")
        val (flipH, flipV, rotate90) = mapImageTransform(
            rotation = it.rotation ?: 0,
            flipH = it.flipX == true,
            flipV = it.flipY == true,
        )

        // A Mjpeg guess from the URL is discarded so that the Fluidd camera type decides. Only a
        // non-MJPEG guess overrides it.
        val cameraType = it.url?.let { uri -> guessWebcamUrlType(uri) }?.first.takeIf { t -> t != Webcam.Type.Mjpeg }

        Webcam(
            id = it.id ?: "???",
            service = listOfNotNull("fluidd", it.type).joinToString(separator = ":"),
            displayName = it.name ?: "???",
            urlStream = it.url?.trim(),
            flipH = flipH,
            flipV = flipV,
            rotate90 = rotate90,
            videoAspectRatio = "16:9",
            canSnapshot = false,
            extras = null,
            type = cameraType ?: when (it.type) {
                "iframe" -> Webcam.Type.Iframe
                else -> Webcam.Type.Mjpeg
            },
        )
    }
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Fluidd cameras", throwable = e)
    null
}.orEmpty()

/**
 * Uses the fixed name "__cooldown", takes its G-code from Mainsail's cooldown setting or else
 * "TURN_OFF_HEATERS", and has no components.
 */
private fun createCoolDownProfile(mainsailDatabase: MoonrakerMainsailDatabase?) = Settings.TemperaturePreset(
    name = "__cooldown",
    gcode = mainsailDatabase?.presets?.cooldownGcode ?: "TURN_OFF_HEATERS",
    components = emptyList()
)

/**
 * The logo color, or a fixed default, is expanded into a full color set. If HexColor or the
 * shading throws, the result is null and map() falls through to Fluidd.
 */
private fun mapAppearance(mainsailDatabase: MoonrakerMainsailDatabase) = try {
    Napier.d(tag = tag, message = "Mapping appearance from Mainsail")
    Settings.Appearance(
        name = mainsailDatabase.general?.printerName,
        color = (mainsailDatabase.uiSettings?.logo ?: "#D41216").let { generateColors(HexColor(it)) },
    )
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Mainsail appearance", throwable = e)
    null
}

/**
 * The current theme's primary color is preferred over the plain theme color, then a fixed default.
 */
private fun mapAppearance(fluiddDatabase: MoonrakerFluiddDatabase) = try {
    Napier.d(tag = tag, message = "Mapping appearance from Fluidd")
    Settings.Appearance(
        name = fluiddDatabase.uiSettings?.general?.instanceName,
        color = (fluiddDatabase.uiSettings?.theme?.let { it.currentTheme?.primary ?: it.color } ?: "#2196f3").let { generateColors(HexColor(it)) }
    )
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to map Fluidd appearance", throwable = e)
    null
}

/**
 * The input color is used unchanged as the dark primary. The other three schemes are shaded
 * variants with the listed factors.
 */
internal fun generateColors(primary: HexColor) = Settings.Appearance.Colors(
    primary = Settings.Appearance.ColorScheme(
        dark = primary,
        light = primary.shade(luminationBrightenFactor = 1.85f, luminationFactor = 0.85f, saturationIncrease = 0.2f, darkenStrongly = 0.94f)
    ),
    normal = Settings.Appearance.ColorScheme(
        dark = primary.shade(darkenStrongly = 0.8f, luminationBrightenFactor = 0.9f),
        light = primary.shade(luminationFactor = 0.65f, luminationBrightenFactor = 1.4f, saturationIncrease = 0.2f, darkenStrongly = 0.9f)
    )
)

private fun map(webcamList: MoonrakerWebcamList) = try {
    WebcamSettings(
        webcams = webcamList.webcams?.filterNotNull()?.filter { it.enabled != false }?.mapNotNull {
            Napier.d(tag = tag, message = "Mapping webcam ${it.name} from Moonraker")
            val (flipH, flipV, rotate90) = mapImageTransform(
                rotation = it.rotation?.toInt() ?: 0,
                flipH = it.flipHorizontal == true,
                flipV = it.flipVertical == true,
            )

            // As with Fluidd, a Mjpeg guess is ignored so the configured service decides.
            val guessedType = it.streamUrl?.let { u -> guessWebcamUrlType(u)?.first }.takeIf { t -> t != Webcam.Type.Mjpeg }

            // Only when nothing was guessed, the service is WebRtcCameraStreamer and the URL looks
            // like a go2rtc WebRTC URL is the camera treated as go2rtc. Its stream URL is then
            // rewritten through toGo2RtcWsUrl.
            val isWebRtc = guessedType == null && it.service == MoonrakerWebcamList.Webcam.Service.WebRtcCameraStreamer && it.streamUrl?.isGo2RtcWebRtcUrl() == true
            val type = guessedType ?: when {
                isWebRtc -> Webcam.Type.WebRtcGoRtc
                else -> when (it.service) {
                    MoonrakerWebcamList.Webcam.Service.WebRtcCameraStreamer -> Webcam.Type.WebRtcCameraStreamer
                    MoonrakerWebcamList.Webcam.Service.WebRtcJanus -> Webcam.Type.WebRtcJanus
                    MoonrakerWebcamList.Webcam.Service.JmuxerRaw -> Webcam.Type.JmuxerRaw
                    MoonrakerWebcamList.Webcam.Service.HlsStream -> Webcam.Type.Hls
                    MoonrakerWebcamList.Webcam.Service.WebRtcMediaMtx -> Webcam.Type.WebRtcMediaMtx
                    MoonrakerWebcamList.Webcam.Service.WebRtcGo2Rtc -> Webcam.Type.WebRtcGoRtc
                    MoonrakerWebcamList.Webcam.Service.IpCamera -> Webcam.Type.IpCamera
                    MoonrakerWebcamList.Webcam.Service.MjpegStreamer,
                    MoonrakerWebcamList.Webcam.Service.MjpegStreamerAdaptive,
                    MoonrakerWebcamList.Webcam.Service.Uv4lMjpeg -> Webcam.Type.Mjpeg

                    MoonrakerWebcamList.Webcam.Service.IFrame -> Webcam.Type.Iframe

                    // A webcam with no service gets a null type.
                    null -> null
                }
            }

            // Name serves as both id and display name. canSnapshot depends only on whether a
            // snapshot URL is present. The aspect ratio defaults to 16:9.
            Webcam(
                id = it.name ?: "???",
                service = it.service?.name ?: "Unknown",
                displayName = it.name ?: "???",
                urlStream = it.streamUrl?.let { u -> if (isWebRtc) u.toGo2RtcWsUrl() else u },
                flipH = flipH,
                flipV = flipV,
                rotate90 = rotate90,
                videoAspectRatio = it.aspectRatio ?: "16:9",
                snapshotUrl = it.snapshotUrl?.trim(),
                canSnapshot = it.snapshotUrl != null,
                extras = it.extraData?.let { WebcamSettings.Webcam.Extras.GenericExtras(it) },
                type = type,
            )
        }.orEmpty(),
        multiCam = true
    )
} catch (e: Exception) {
    // Even on failure the result keeps multiCam set, like the success path.
    Napier.e(tag = tag, message = "Failed to map webcams", throwable = e)
    WebcamSettings(
        webcams = emptyList(),
        multiCam = true
    )
}

/**
 * Turns a rotation into flips plus a 90-degree flag, returned as (flipH, flipV, rotate90) for
 * destructuring. For example, rotation 90 with flipH true and flipV false gives (true, false,
 * true). Rotation 180 is expressed as flipping both axes. Values other than 90, 180 and 270 are
 * ignored.
 */
private fun mapImageTransform(flipH: Boolean, flipV: Boolean, rotation: Int) = when (rotation) {
    90 -> Triple(!flipV, !flipH, true)
    180 -> Triple(!flipH, !flipV, false)
    270 -> Triple(flipV, flipH, true)
    else -> Triple(flipH, flipV, false)
}

/**
 * Appends to the receiver's list and keeps all its other fields.
 */
private operator fun WebcamSettings.plus(webcams: List<Webcam>) = copy(
    webcams = this.webcams + webcams
)

/**
 * Homes and then calibrates. A null name gives "G28\nBED_MESH_CALIBRATE PROFILE=octoapp".
 */
private fun refreshCommand(
    name: String?
): String = "G28\nBED_MESH_CALIBRATE PROFILE=${name ?: "octoapp"}"

/**
 * The base is null without a bed_mesh config section, otherwise a mesh carrying only the refresh
 * command. Valid live data replaces it even when the config section is missing. Invalid data or an
 * exception keeps the base.
 */
private fun map(bedMesh: MoonrakerBedMesh?, configBedMesh: JsonObject?) = if (configBedMesh == null) {
    null
} else {
    Settings.BedMesh(command = refreshCommand(null))
}.let {
    if (bedMesh == null) {
        it
    } else {
        try {
            // An empty row yields NaN, which Kotlin's minOfOrNull and maxOfOrNull propagate to the
            // overall result. That turns the whole value into null and marks the mesh invalid. For
            // rows [[-0.1, 0.2], [0.05, 0.3]], the floor is -0.1 and the ceiling is 0.3.
            val minProbedValue = bedMesh.probedMatrix?.minOfOrNull { it.minOrNull() ?: Float.NaN }?.takeIf { !it.isNaN() }
            val maxProbedValue = bedMesh.probedMatrix?.maxOfOrNull { it.maxOrNull() ?: Float.NaN }?.takeIf { !it.isNaN() }

            when {
                // The minimum and maximum must each be exactly an x and y pair. A null list also
                // fails this check.
                bedMesh.meshMin?.size != 2 || bedMesh.meshMax?.size != 2 -> {
                    Napier.e(tag = tag, message = "Failed to parse bed mesh, invalid data: $bedMesh")
                    it
                }

                bedMesh.probedMatrix.isNullOrEmpty() || minProbedValue == null || maxProbedValue == null -> {
                    Napier.e(tag = tag, message = "Failed to parse bed mesh, invalid data: $bedMesh")
                    it
                }

                else -> Settings.BedMesh(
                    command = refreshCommand(bedMesh.profileName),
                    colorScale = Settings.BedMesh.defaultMoonrakerColorScale,
                    matrix = bedMesh.probedMatrix.orEmpty(),
                    axisX = (bedMesh.meshMin[0] to bedMesh.meshMax[0]).mapSteps(bedMesh.probedMatrix?.get(0)?.size ?: 0),
                    axisY = (bedMesh.meshMin[1] to bedMesh.meshMax[1]).mapSteps(bedMesh.probedMatrix?.size ?: 0),
                    floor = minProbedValue,
                    ceiling = maxProbedValue,
                    currentProfile = bedMesh.profileName,
                    profiles = bedMesh.profiles.orEmpty().map { (key, _) ->
                        Settings.BedMesh.Profile(
                            dbKey = key,
                            label = key,
                            command = "BED_MESH_PROFILE LOAD=$key"
                        )
                    }
                )
            }
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Failed to parse bed mesh", throwable = e)
            it
        }
    }
}

/**
 * A count of 0 or 1 gives a single midpoint. For example, (10, 210) with count 1 gives [110],
 * which avoids dividing by zero in steps.
 */
private fun Pair<Float, Float>.mapSteps(count: Int) = if (count in 0..1) {
    listOf((first + second) / 2)
} else {
    (first..second).steps(count)
}

/**
 * Returns count evenly spaced values that include both ends. For example, 0..10 with count 3 gives
 * [0, 5, 10].
 */
private fun ClosedFloatingPointRange<Float>.steps(count: Int): List<Float> {
    val increment = (endInclusive - start) / (count - 1f)
    return (0 until count).map { start + increment * it }
}

private fun mapBedLeveling(configFile: MoonrakerConfigFile) = try {
    // True if the Z endstop is the probe
    val hasEndstop = try {
        // A section that is not a JSON object makes jsonObject throw. The inner catch then treats
        // the Z endstop as not being a probe.
        val endstopPin = configFile.config?.get("stepper_z")?.jsonObject?.get("endstop_pin")?.jsonPrimitive
        endstopPin?.contentOrNull?.startsWith("probe:") == true
    } catch (e: Exception) {
        Napier.e(tag = tag, message = "Failed to check for endstop", throwable = e)
        false
    }

    // Each leveling feature is present only when its config section exists. The probe and nozzle
    // fields are set so that exactly one of them is true.
    Settings.KlipperBedLeveling(
        quadGantryLevel = configFile.config?.get("quad_gantry_level")?.let {
            Settings.KlipperBedLeveling.QuadGantryLevel
        },
        bedMeshCalibrate = configFile.config?.get("bed_mesh")?.let {
            Settings.KlipperBedLeveling.BedMeshCalibrate
        },
        nozzle = if (hasEndstop) null else true,
        probe = if (hasEndstop) true else null,
        bedScrews = configFile.config?.get("bed_screws")?.let {
            // Only screw1 to screw4 are read, and missing indexes are skipped. For example, screws
            // 1, 2 and 4 give three screws. A malformed screw throws into the outer catch and
            // drops all bed-leveling settings.
            Settings.KlipperBedLeveling.BedScrews(
                listOfNotNull(
                    mapBedScrew(it, 1),
                    mapBedScrew(it, 2),
                    mapBedScrew(it, 3),
                    mapBedScrew(it, 4),
                )
            )
        },
        zTiltAdjust = configFile.config?.get("z_tilt")?.let {
            Settings.KlipperBedLeveling.ZTiltAdjust
        },
        screwsTiltAdjust = configFile.config?.get("screws_tilt_adjust")?.let {
            Settings.KlipperBedLeveling.ScrewsTiltAdjust(
                listOfNotNull(
                    mapScrewTiltAdjustScrew(it, 1),
                    mapScrewTiltAdjustScrew(it, 2),
                    mapScrewTiltAdjustScrew(it, 3),
                    mapScrewTiltAdjustScrew(it, 4),
                ),
                threadDirection = it["screw_thread"]?.jsonPrimitive?.content ?: "unknown"
            )
        },
    )
} catch (e: Exception) {
    Napier.e(tag = tag, message = "Failed to parse bed leveling", throwable = e)
    null
}

/**
 * Reads "screwN" as "x,y" with x first and y second, naming the screw from screwN_name or else
 * "screwN". An entry with fewer than two parts or a non-numeric part throws to the caller.
 */
private fun mapScrewTiltAdjustScrew(
    configObject: JsonObject,
    index: Int
): Settings.KlipperBedLeveling.ScrewsTiltAdjust.Screw? {
    if (configObject["screw$index"] == null) {
        return null
    }
    val split = configObject["screw$index"]?.jsonPrimitive?.content?.split(",")
        ?: throw IllegalArgumentException("Unable to split position")
    return Settings.KlipperBedLeveling.ScrewsTiltAdjust.Screw(
        name = configObject["screw${index}_name"]?.jsonPrimitive?.content ?: "screw$index",
        x = split[0].toFloat(),
        y = split[1].toFloat(),
    )
}

/**
 * Parses the same "x,y" format and name fallback for the bed_screws section, and returns null when
 * screwN is absent.
 */
private fun mapBedScrew(
    configObject: JsonObject,
    index: Int
): Settings.KlipperBedLeveling.BedScrews.Screw? {
    if (configObject["screw$index"] == null) {
        return null
    }
    val split = configObject["screw$index"]?.jsonPrimitive?.content?.split(",")
        ?: throw IllegalArgumentException("Unable to split position")
    return Settings.KlipperBedLeveling.BedScrews.Screw(
        name = configObject["screw${index}_name"]?.jsonPrimitive?.content ?: "screw$index",
        x = split[0].toFloat(),
        y = split[1].toFloat(),
    )
}
