package de.norlevo.octoapp.engine.bambu

import kotlin.time.DurationUnit
import kotlin.time.toDuration

object Constants {
    const val BambuLogTag = "Network/Bambu"
    /**
     * 8883 is the standard port for MQTT over TLS.
     */
    const val BambuMqttPort = 8883
    /**
     * 990 is the standard port for implicit FTPS. A setting: a printer (or stand-in) serving FTPS
     * on another port is reached by setting it before connecting.
     */
    @Volatile
    var BambuFtpPort = 990
    /**
     * The JPEG camera of the printers without RTSP. A setting, as the FTPS port.
     */
    @Volatile
    var BambuCameraPort = 6000
    const val BambuUserName = "bblp"
    const val BambuBedKey = "bed"
    const val BambuChamberKey = "chamber"
    const val BambuAuxFanKey = "auxFan"
    const val BambuChamberFanKey = "chamberFan"
    const val BambuPartFanKey = "fan"
    const val BambuExtruderKey = "tool"
    const val BambuPrinterProfileKey = "default"

    val BambuMaxUpdateInterval = 5.toDuration(DurationUnit.SECONDS)
    /**
     * 5 s × 0.66 = 3.3 s.
     */
    val BambuAvgUpdateInterval = BambuMaxUpdateInterval * 0.66

    const val BambuPrintStartSettingsKeyLevelBed = "level"
    const val BambuPrintStartSettingsKeyCalibrateFlow = "flow_calibration"
    const val BambuPrintStartSettingsKeyTimelapse = "timelapse"
    const val BambuPrintStartSettingsKeyCalibrateShaper = "calibrate_shaper"
    const val BambuPrintStartSettingsKeyPreDownloadGcode = "pre_download_gcode"
}
