package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class MoonrakerMainsailDatabase(

    @SerialName("views")
    val view: View,

    ) {

    /**
     * The webcam field has no default, so a views object without it fails to decode.
     */
    @Serializable
    internal class View(private val webcam: Webcam) {

        @Serializable
        internal data class Webcam(
            @SerialName("currentCam")
            val currentCam: CurrentCam? = null
        ) {

            /**
             * Both fields default to null, so either key may be missing.
             */
            @Serializable
            data class CurrentCam(
                @SerialName("dashboard")
                val dashboard: String? = null,

                @SerialName("page")
                val page: String? = null
            )
        }
    }
}
