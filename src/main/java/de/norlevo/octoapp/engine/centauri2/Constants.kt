/*
 * Collects fixed values for Centauri2 networking, logging, component keys and print-start
 * settings.
 */
package de.norlevo.octoapp.engine.centauri2

object Constants {
    const val Centauri2LogTag = "Network/Centauri2"
    /**
     * Ports for the MQTT connection and discovery, kept apart from the base URLs.
     */
    const val Centauri2MqttPort = 1883
    const val Centauri2DiscoveryPort = 52700
    const val Centauri2MqttUserName = "elegoo"
    const val Centauri2MqttDefaultPassword = "123456"
    const val Centauri2PrinterProfileKey = "default"
    const val Centauri2NozzleKey = "carbon2_nozzle"
    const val Centauri2BedKey = "carbon2_bed"
    const val Centauri2ChamberKey = "carbon2_chamber"
    const val Centauri2BoxFanKey = "carbon2_box_fan"
    const val Centauri2AuxiliaryFanKey = "carbon2_aux_fan"
    const val Centauri2ModelFanKey = "carbon2_model_fan"
    /**
     * The trailing colon separates this prefix from the text that follows it in a path.
     */
    const val Centauri2ThumbnailPathPrefix = "carbon2_thumbnail:"

    const val Centauri2PrintStartSettingsKeyPrinterCheck = "centauri2_printer_check"
    const val Centauri2PrintStartSettingsKeyAutoRefill = "centauri2_auto_refill"
    const val Centauri2PrintStartSettingsKeyBedTexture = "centauri2_bed_texture"
    const val Centauri2PrintStartSettingsKeyBedLevelForce = "centauri2_bedlevel_force"
    /**
     * Unlike the other keys this one ends in an underscore, so it acts as a prefix rather than a
     * full key.
     */
    const val Centauri2PrintStartSettingsKeyFilamentSlot = "centauri2_filament_slot_"
    /**
     * Textured bed maps to "B" and smooth to "A", the values paired with the bed texture key.
     */
    const val Centauri2PrintStartSettingsValueBedTextureTextured = "B"
    const val Centauri2PrintStartSettingsValueBedTextureSmooth = "A"
}
