package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * The bed mesh control has no place in this app; what stays is the printer profile its hidden
 * state falls back to, which the print bed views use when a printer has none.
 */
class BedMeshControlsViewModelCore {
    sealed class State {
        data object Hidden : State() {
            val printerProfile = PrinterProfile()
        }
    }
}
