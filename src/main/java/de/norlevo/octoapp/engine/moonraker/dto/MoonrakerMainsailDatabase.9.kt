package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

/**
 * Mainsail settings read from the Moonraker database; view may be null.
 */
@Serializable
internal data class MoonrakerMainsailDatabase(
    val view: View?,
) {

    /**
     * configfiles has no default, so a view without it fails to decode.
     */
    @Serializable
    data class View(
        val configfiles: Configfiles,
    ) {

        // Optional file browser settings; missing values decode as null
        @Serializable
        data class Configfiles(
            val hideBackupFiles: Boolean? = null,
            val showHiddenFiles: Boolean? = null,
        )
    }
}
