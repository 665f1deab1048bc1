/*
 * Decodes manual-probe status from snake_case keys and merges a partial update with the previous
 * item, so fields missing from the update keep their last known values.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerManualProbe(
  @SerialName("is_active") val isActive: Boolean? = null,
  @SerialName("z_position") val zPosition: Float? = null,
  @SerialName("z_position_lower") val zPositionLower: Float? = null,
  @SerialName("z_position_upper") val zPositionUpper: Float? = null,
) : MoonrakerStatusItem {
  /**
   * A previous item of another type becomes null and leaves fields as received; for example, a
   * null zPosition over a previous 1.2 yields 1.2.
   */
  override fun backFillWithPrevious(previous: MoonrakerStatusItem) = (previous as? MoonrakerManualProbe).let {
    copy(
      isActive = isActive ?: it?.isActive,
      zPosition = zPosition ?: it?.zPosition,
      zPositionLower = zPositionLower ?: it?.zPositionLower,
      zPositionUpper = zPositionUpper ?: it?.zPositionUpper,
    )
  }
}
