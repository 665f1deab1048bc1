/*
 * Shows the control center only when the action string matches one of two accepted values, after a
 * half-second pause.
 */
package de.norlevo.baseui.common.controls

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

class ControlCenterOpener(
    private val action: String?,
    private val controlCenter: ControlCenter?,
) {
    suspend fun open() {
        if (action == "openControlCenter" || action == "show-control-center") {
            // Show the control center after a short delay
            delay(0.5.seconds)
            // Nothing happens if no control center was supplied.
            controlCenter?.show()
        }
    }
}
