/*
 * Reads OctoPrint's whole settings document once per call and builds the engine's Settings from
 * it. getRaw does the single GET. getSettings picks webcams, temperature presets, terminal
 * filters, appearance and known plugin flags out of the raw JSON. It keeps the raw plugins section
 * as internalExtras, which pluginList and FilamentManagerApi read later. The hash is the content
 * hash of the raw JSON, so getSettingsHash can tell whether settings changed without mapping them.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.guessWebcamUrlType
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.engine.moonraker.mappers.generateColors
import de.norlevo.octoapp.engine.octoprint.dto.plugins.camereastreamercontrol.CameraStreamerControlExtras
import de.norlevo.octoapp.engine.octoprint.dto.plugins.go2rtc.Go2RtcExtras
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The plugin sections of OctoPrint's settings are kept by plugin id in [Settings.internalExtras].
 * Its webcams, temperature profiles (extruder as tool0, bed, chamber), terminal filters and
 * appearance (name; one of its named colours, "default" being none) map to the app's settings.
 */
internal class OctoSettingsApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : SettingsApi {

    /**
     * One GET of api/settings, decoded as raw JSON so that plugin sections of any shape are kept.
     */
    private suspend fun getRaw(): JsonObject = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "settings") }.body<JsonObject>()
    }

    override suspend fun getSettings(): Settings = getRaw().let { raw ->
        val plugins = raw["plugins"]?.jsonObject ?: JsonObject(emptyMap())
        // A missing or non-object appearance gives a null name and a null colour.
        val appearance = raw["appearance"] as? JsonObject
        // Webcams and temperature profiles that are missing or not arrays become empty lists. A
        // preset keeps only the components whose value parses as a float, with the extruder key
        // mapped to the component id tool0. For example, {name: PLA, extruder: 210, bed: 60}
        // yields tool0 at 210 and bed at 60, with no chamber. A blank appearance name becomes
        // null. A colour that is not in the colors table gives no colour, and so does default.
        Settings(
            webcam = WebcamSettings((raw["webcam"] as? JsonObject).list("webcams").map { it.toWebcam() }),
            temperaturePresets = (raw["temperature"] as? JsonObject).list("profiles").map { profile ->
                Settings.TemperaturePreset(
                    name = profile.text("name") ?: "",
                    components = mapOf("tool0" to "extruder", "bed" to "bed", "chamber" to "chamber").mapNotNull { (id, key) ->
                        profile.text(key)?.toFloatOrNull()?.let { Settings.TemperaturePreset.Component(id = id, name = key, target = it) }
                    },
                )
            },
            terminalFilters = engineJson.decodeFromJsonElement<List<Settings.TerminalFilter>>(raw["terminalFilters"] ?: JsonArray(emptyList())),
            appearance = Settings.Appearance(
                name = appearance?.text("name")?.takeIf { it.isNotBlank() },
                color = colors[appearance?.text("color")]?.let { generateColors(HexColor(it)) },
            ),
            hash = raw.hashCode().toString(),
            plugins = Settings.PluginSettingsGroup(
                octoAppCompanion = (plugins["octoapp"] as? JsonObject)?.let {
                    // The companion is reported whenever its section is an object, with installed
                    // set to true. The other plugin entries are set only when their id is a key of
                    // the plugins section.
                    Settings.OctoAppCompanion(encryptionKey = it.text("encryptionKey"), installed = true, version = it.text("version"))
                },
                octoEverywhere = Settings.OctoEverywhere.takeIf { "octoeverywhere" in plugins },
                obico = Settings.Obico.takeIf { "obico" in plugins },
                wS281x = Settings.WS281x.takeIf { "ws281x_led_status" in plugins },
            ),
            internalExtras = plugins,
        )
    }

    /**
     * Fetches the settings again and hashes them the same way as the hash field in getSettings.
     * JsonObject hashes by content, so equal settings give equal strings.
     */
    override suspend fun getSettingsHash() = getRaw().hashCode().toString()
}

/**
 * Maps appearance colour names to the hex values passed to generateColors; a name missing here
 * maps to no colour.
 */
private val colors = mapOf(
    "red" to "#D41216", "orange" to "#F08A24", "yellow" to "#E8B21E", "green" to "#2E9E5B",
    "blue" to "#1E6FB8", "violet" to "#8E44AD", "black" to "#333333", "white" to "#E6E6E6",
)

/**
 * A null receiver, a missing key or a non-array value gives an empty list; entries that are not
 * objects are dropped.
 */
private fun JsonObject?.list(key: String) = (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * True only for a JSON primitive that reads as true; a missing or different value gives false.
 */
private fun JsonObject.flag(key: String) = (get(key) as? JsonPrimitive)?.booleanOrNull == true

/**
 * A webcam of one of OctoPrint's webcam providers: camera-streamer control names its stream `url`
 * and plays it as WebRTC in that mode; the others (the classic webcam, go2rtc) name it `stream`,
 * its kind told by the URL (MJPEG when the URL tells nothing).
 */
private fun JsonObject.toWebcam(): WebcamSettings.Webcam {
    // Missing extras are decoded from an empty object.
    val extras = get("extras") ?: JsonObject(emptyMap())
    // This is decoded for every webcam but kept only when the provider is camerastreamer_control,
    // so other providers never use its url or mode.
    val streamer = engineJson.decodeFromJsonElement<CameraStreamerControlExtras>(extras).takeIf { text("provider") == "camerastreamer_control" }
    val stream = engineJson.decodeFromJsonElement<Go2RtcExtras>(extras)
    // The camera-streamer url wins. When it is null, or the provider differs, the go2rtc stream
    // field is used.
    val url = streamer?.url ?: stream.stream
    // The WebRTC type comes only from the camera-streamer mode; otherwise the type is guessed from
    // the URL, and no URL gives no type.
    return WebcamSettings.Webcam(
        id = text("name") ?: "",
        service = text("provider") ?: "",
        displayName = text("displayName") ?: "",
        urlStream = url,
        flipH = flag("flipH"),
        flipV = flag("flipV"),
        rotate90 = flag("rotate90"),
        videoAspectRatio = stream.streamRatio ?: "16:9",
        snapshotUrl = (get("compat") as? JsonObject)?.text("snapshot"),
        canSnapshot = flag("canSnapshot"),
        type = if (streamer?.mode == CameraStreamerControlExtras.Mode.WebRtc) WebcamSettings.Webcam.Type.WebRtcCameraStreamer else url?.let { guessWebcamUrlType(it)?.first },
    )
}
