/*
 * Holds fixed strings for the Centauri engine: keys for the bed, nozzle and chamber, keys paired
 * with display labels for three fans, a printer profile key, a log tag, a prefix for thumbnail
 * paths, and the setting keys and values for starting a print.
 */
package de.norlevo.octoapp.engine.centauri

object Constants {
    const val CentauriBedKey = "centauri_bed"
    const val CentauriNozzleKey = "centauri_nozzle"
    const val CentauriChamberKey = "centauri_chamber"
    const val CentauriBoxFanKey = "centauri_box_fan"
    const val CentauriBoxFanLabel = "Box Fan"
    const val CentauriModelFanKey = "centauri_model_fan"
    const val CentauriModelFanLabel = "Model Fan"
    const val CentauriAuxiliaryFanKey = "centauri_aux_fan"
    const val CentauriAuxiliaryFanLabel = "Auxiliary Fan"
    const val CentauriPrinterProfileKey = "default"
    const val CentauriLogTag = "Network/Elegoo"
    const val CentauriThumbnailPathPrefix = "thumbnail:"
    const val CentauriPrintStartSettingsKeyLevelBed = "level"
    const val CentauriPrintStartSettingsKeyTimelapse = "timelapse"
    const val CentauriPrintStartSettingsKeyBedTexture = "bed_texture"
    const val CentauriPrintStartSettingsKeyPreDownloadGcode = "pre_download_gcode"
    /**
     * Bed texture values are strings, not numbers: smooth is "1" and textured is "2".
     */
    const val CentauriPrintStartSettingsValueBedTextureSmooth = "1"
    const val CentauriPrintStartSettingsValueBedTextureTextured = "2"
}
