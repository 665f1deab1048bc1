package de.norlevo.octoapp.base.data.models

/**
 * Layer numbers as shown to the user of a printer of [backendType]: a layer index plus
 * [layerOffset], so with an offset of 0 a file of 3 layers shows layers 0 to 2.
 */
data class LayerDisplayCalculator(
    val backendType: BackendType,
    val layerOffset: Int,
) {
    fun layerNumber(layerIndex: Int) = layerIndex + layerOffset

    fun lastLayerNumber(layerCount: Int) = layerNumber(layerCount - 1)
}
