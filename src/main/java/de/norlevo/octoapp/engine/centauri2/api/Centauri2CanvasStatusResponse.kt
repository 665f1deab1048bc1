/*
 * Decodes a status reply whose only field is the canvas_info object; the null default lets replies
 * without that key still decode.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Centauri2CanvasStatusResponse(
    @SerialName("canvas_info")
    val canvasInfo: Centauri2Status.CanvasInfo? = null
)
