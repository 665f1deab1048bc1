package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Suppress("MemberVisibilityCanBePrivate", "EnumEntryName", "unused")
@Serializable
class MoonrakerMainsailDatabase {
    /**
     * Every field defaults to null, so a stored entry missing any key still deserializes.
     */
    @Serializable
    data class UiSettings(
        val navigationStyle: String? = null,
        val logo: String? = null,
        val primary: String? = null
    )
    

    /**
     * Each section is optional; absent sections decode as null.
     */
    @Serializable
    data class View(
        val configfiles: Configfiles? = null,
        val gcodefiles: Gcodefiles? = null,
        val tempchart: Tempchart? = null,
        val webcam: Webcam? = null
    )
}
