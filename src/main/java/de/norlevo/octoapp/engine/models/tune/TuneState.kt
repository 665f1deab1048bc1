/*
 * Holds an immutable snapshot of a printer's tunable values: print flow and feed rates, Z offset,
 * pressure advance, motion limits, fans and manual leveling processes. The outer class and the
 * offset, pressure advance, limits and print groups default every property to null, false, true or
 * an empty list, so a state can be built with only the parts that are known. All properties are
 * val, so any change means a new instance, for example through the data class copy. Only
 * FeedRateInput implements Parcelable.
 */
package de.norlevo.octoapp.engine.models.tune

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

data class TuneState(
    val isValuesImprecise: Boolean = false,
    val hasManualZOffset: Boolean = false,
    val canResetOffsets: Boolean = false,
    val print: Print? = null,
    val offsets: Offsets? = null,
    val pressureAdvance: PressureAdvance? = null,
    val machineLimits: MachineLimits? = null,
    val fans: List<Fan> = emptyList(),
    val manualProcesses: ManualProcesses? = null,
) {
    data class Offsets(
        val z: Float? = null,
    )

    data class PressureAdvance(
        val pressureAdvance: Float? = null,
        val smoothTime: Float? = null,
    )

    data class MachineLimits(
        val maxVelocity: Float? = null,
        val maxSquareCornerVelocity: Float? = null,
        val maxAcceleration: Float? = null,
        val maxAccelerationToDeceleration: Float? = null,
    )

    data class Print(
        val flowRate: Float? = null,
        val feedRate: Float? = null,
        val hasFlowRateControl: Boolean = true,
        val feedRateInput: FeedRateInput = FeedRateInput.Numeric,
    ) {
        sealed class FeedRateInput : Parcelable {
            @Parcelize
            data object Numeric : FeedRateInput()

            @Parcelize
            data class Specific(val options: List<Pair<String, Float>>) : FeedRateInput()
        }
    }

    /**
     * component, label and isPartCoolingFan have no defaults and must always be passed; offBelow
     * defaults to 0F and isControllable to true.
     */
    data class Fan(
        val component: String,
        val label: String,
        val speed: Float? = null,
        val rpm: Int? = null,
        val offBelow: Float = 0F,
        val isControllable: Boolean = true,
        val isPartCoolingFan: Boolean,
    )

    data class ManualProcesses(
        val bedScrewsAdjust: BedScrewsAdjust? = null,
        val screwsTiltAdjust: ScrewsTiltAdjust? = null,
        val manualProbe: ManualProbe? = null,
    ) {
        /**
         * None of the manual process records has defaults, so every field must be given when one
         * is built.
         */
        data class BedScrewsAdjust(
            val isActive: Boolean,
            val currentScrew: Int,
            val acceptedScrews: Int,
        )

        data class ScrewsTiltAdjust(
            val id: String,
            val results: List<Result>,
        ) {
            data class Result(
                val screwIndex: Int,
                val z: Float,
                val adjustment: String?,
                val adjustmentClockwise: Boolean?,
            )
        }

        /**
         * zPosition is always present, while the lower and upper positions may each be null.
         */
        data class ManualProbe(
            val isActive: Boolean,
            val zPosition: Float,
            val zPositionLower: Float?,
            val zPositionUpper: Float?,
        )
    }
}
