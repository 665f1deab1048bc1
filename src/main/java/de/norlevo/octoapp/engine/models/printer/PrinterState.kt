package de.norlevo.octoapp.engine.models.printer

/**
 * The state of the printer and the latest temperature of each component, keyed by component name.
 */
data class PrinterState(
    val state: State,
    val components: Map<String, ComponentTemperature> = emptyMap(),
) {
    data class State(
        val text: String? = null,
        val flags: Flags = Flags(),
    )

    /**
     * The order of the fields is the order engines pass them positionally.
     */
    data class Flags(
        val operational: Boolean = false,
        val paused: Boolean = false,
        val printing: Boolean = false,
        val cancelling: Boolean = false,
        val pausing: Boolean = false,
        val sdReady: Boolean = false,
        val error: Boolean = false,
        val ready: Boolean = false,
        val finishing: Boolean = false,
        val resuming: Boolean = false,
        val closedOrError: Boolean = false,
        val ioBusy: Boolean = false,
    ) {
        /**
         * True while a job is active, also while it pauses, is paused, resumes or is cancelled.
         */
        fun isPrinting() = printing || paused || pausing || resuming || cancelling
    }
}
