/*
 * Supplies the tune controls with a TuneState and a fullscreen-opening action.
 */
package de.norlevo.baseui.compose.controls.tune

import de.norlevo.octoapp.engine.models.tune.TuneState

interface TuneControlsState {
    val state: TuneState

    fun openFullscreen()
}
