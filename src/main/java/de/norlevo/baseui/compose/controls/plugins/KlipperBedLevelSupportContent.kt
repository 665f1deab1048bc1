/*
 * Holds composable lambdas as fields of one object, so every caller gets the same lambda instance
 * instead of a new one per composition. The screw badges render a screw's adjustment text and a
 * state pair. The two previews feed fixed sample states into BedScrewsAdjust and ManualProbe with
 * empty callbacks. screwState uses acceptedIcon as its badge icon.
 */
package de.norlevo.baseui.compose.controls.plugins

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoBadge
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.viewmodels.KlipperBedLevelSupportViewModelCore

/**
 * Holds the capture-free composable lambdas of KlipperBedLevelSupport.kt as shared singletons.
 */
object KlipperBedLevelSupportContent {

    /**
     * Badge showing the adjustment for a screw, with a refresh icon mirrored by turn direction.
     */
    internal val screwAdjustment: @Composable AnimatedContentScope.(screw: KlipperBedLevelSupportViewModelCore.State.ScrewsTiltCalculateResult.Screw) -> Unit = { screw ->
        OctoBadge(
            text = screw.adjustment ?: stringResource(id = R.string.bed_level_support_base),
            backgroundColor = OctoAppTheme.colors.inputBackground,
            textColor = OctoAppTheme.colors.darkText,
            icon = {
                val adjust = screw.adjustmentClockwise ?: return@OctoBadge
                Icon(
                    painter = painterResource(id = R.drawable.ic_round_refresh_24),
                    contentDescription = null,
                    modifier = Modifier
                        .scale(if (adjust) 1f else -1f, 1f)
                        .size(16.dp),
                )
            },

            )
    }

    /**
     * Preview content for BedScrewsAdjust.
     */
    internal val bedScrewsAdjustPreview: @Composable () -> Unit = {
        val state = KlipperBedLevelSupportViewModelCore.State.BedScrewsAdjust(
            listOf(
                KlipperBedLevelSupportViewModelCore.State.BedScrewsAdjust.Screw(
                    "Screw 1",
                    "X:0 Y:0 Z:0",
                    false,
                    true,
                ),
                KlipperBedLevelSupportViewModelCore.State.BedScrewsAdjust.Screw(
                    "Screw 2",
                    "X:0 Y:0 Z:0",
                    true,
                    false,
                ),
                KlipperBedLevelSupportViewModelCore.State.BedScrewsAdjust.Screw(
                    "Screw 3",
                    "X:0 Y:0 Z:0",
                    false,
                    false,
                )
            ),
            "",
            "",
            ""
        )
        BedScrewsAdjust(state) {

        }
    }

    /**
     * Draws at most one badge from a pair of flags, with the first flag taking priority over the
     * second. For example, (true, true) shows only the adjusting-now badge, (false, true) shows
     * the green accepted badge, and (false, false) falls through the when and draws nothing,
     * leaving the animated slot empty.
     */
    internal val screwState: @Composable AnimatedContentScope.(it: Pair<Boolean, Boolean>) -> Unit = {
        when {
            // This branch is checked first, so a screw being adjusted hides any accepted state
            // until the first flag clears.
            it.first -> OctoBadge(
                text = stringResource(id = R.string.bed_level_support_adjusting_now),
                backgroundColor = OctoAppTheme.colors.inputBackground,
                textColor = OctoAppTheme.colors.darkText,
            )
            // The green background and the check icon mark the accepted case apart from the
            // neutral input-colored adjusting badge.
            it.second -> OctoBadge(
                text = stringResource(id = R.string.bed_level_support_accepted),
                backgroundColor = OctoAppTheme.colors.green,
                textColor = OctoAppTheme.colors.textColoredBackground,
                icon = acceptedIcon,
            )
        }
    }

    /**
     * Declared after screwState but read only inside that lambda's body when it runs, which is
     * after the object is fully initialized, so the reference is never null. A null
     * contentDescription leaves the 16 dp check icon out of accessibility output, with the badge
     * text carrying the meaning.
     */
    internal val acceptedIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_round_check_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Preview content for ManualProbe.
     */
    internal val manualProbePreview: @Composable () -> Unit = {
        ManualProbe(
            KlipperBedLevelSupportViewModelCore.State.ManualProbe(
                true,
                0.2304f,
                0.0176f,
                0.3738f,
            ),
        ) { }
    }

}
