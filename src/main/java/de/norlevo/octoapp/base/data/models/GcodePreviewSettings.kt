package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * [layerOffset] is added to layer numbers when they are shown: 1 counts layers from 1, 0 from 0.
 * [quality] tells the renderer how much detail to draw.
 */
@Serializable
data class GcodePreviewSettings(
    val layerOffset: Int = 1,
    val quality: Quality = Quality.Medium,
) {
    @Serializable
    enum class Quality { Low, Medium, Ultra }
}
