package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so a payload carrying only some keys still decodes. When lastUpdated
 * is absent, it takes the time of construction or decoding.
 */
@Serializable
data class BambuStatus(
    private val lastUpdated: Instant = Clock.System.now(),
    val baseUrl: String = "https://api.bambulab.com/v1/",
    val print: Print? = null,
    val device: Device? = null,
    val system: System? = null,
    val extruder: Extruder? = null,
    val upgradeState: JsonElement? = null,
    @SerialName("wxam_developer_mode") val wifiAmDeveloperMode: Int? = null,
    @SerialName("s_obj") val appS_obj: List<Int>? = null,
    @SerialName("t_id") val appT_id: List<String>? = null,
    @SerialName("t_name") val appT_name: List<String>? = null,
    val mc_remaining_time: Int? = null,
    val wifi_signal: String? = null,
    val sdcard: Boolean? = null,
) : PrinterStatus {

    // Device

    @Serializable
    data class Device(
        val extruder: Extruder? = null,
    )

    /**
     * This type is used both at the top level and inside Device.
     */
    @Serializable
    data class Extruder(
        val info: List<ExtruderInfo>? = null,
        val state: Int? = null,
    )

    /**
     * id and temp have no defaults, so an info entry lacking either fails to decode.
     */
    @Serializable
    data class ExtruderInfo(
        val id: Int,
        val temp: Long,
    )
}
