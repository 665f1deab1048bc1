package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerLed(
  @SerialName("color_data") val colorData: List<List<Float?>?>? = null
) : MoonrakerStatusItem {
  /**
   * A null list keeps the previous list whole; a present list replaces it entirely, with no
   * per-LED merge.
   */
  override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
    colorData = colorData ?: (previous as? MoonrakerLed)?.colorData
  )

  // Prints only the hash of the color data instead of the full list
  override fun toString() = "MoonrakerLed(colorData=${colorData?.hashCode() ?: 0})"
}
