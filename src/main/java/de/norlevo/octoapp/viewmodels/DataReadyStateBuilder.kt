/*
 * Assembles a State.DataReady for the G-code preview from the settings, the rendered image and the
 * printer profile. It starts with an empty render context wrapped in a LowOverheadMediator, and a
 * LayerDisplayCalculator built from the backend type and the configured layer offset.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.data.models.LayerDisplayCalculator
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.ActiveFileState
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.State
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator

/**
 * Only the profile half of printerConfig is read, and the backend type used comes from the
 * separate argument.
 */
internal fun buildDataReadyState(
    config: GcodePreviewSettings,
    backendType: BackendType,
    active: ActiveFileState,
    image: GcodeNativeCanvas.Image,
    printerConfig: Pair<PrinterProfile, BackendType>,
) = State.DataReady(
    image,
    printerConfig.first,
    config,
    false,
    false,
    false,
    LowOverheadMediator(GcodeRenderContext.empty),
    LayerDisplayCalculator(
        backendType,
        config.layerOffset,
    )
)
