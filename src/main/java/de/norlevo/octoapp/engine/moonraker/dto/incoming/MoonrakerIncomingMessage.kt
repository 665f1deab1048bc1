/*
 * Sealed root for incoming message types, with a field-free Unknown case.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

sealed interface MoonrakerIncomingMessage {

    data object Unknown : MoonrakerIncomingMessage {
        override fun toString() = "Unknown"
    }

}
