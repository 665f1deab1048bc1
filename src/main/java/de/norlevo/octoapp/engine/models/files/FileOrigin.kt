package de.norlevo.octoapp.engine.models.files

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Where a file is stored: the printer's G-code storage, its SD card or another named storage.
 */
sealed class FileOrigin : Parcelable {
    @Parcelize
    data object Gcode : FileOrigin()

    @Parcelize
    data object SdCard : FileOrigin()

    @Parcelize
    data class Other(val name: String) : FileOrigin()
}
