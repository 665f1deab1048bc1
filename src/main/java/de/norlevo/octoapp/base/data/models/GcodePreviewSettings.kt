package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * [layerOffset] is added to layer numbers when they are shown: 1 counts layers from 1, 0 from 0.
 */
@Serializable
data class GcodePreviewSettings(
    val layerOffset: Int = 1,
)
