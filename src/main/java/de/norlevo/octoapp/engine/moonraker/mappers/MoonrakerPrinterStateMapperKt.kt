/*
 * Converts Moonraker webhooks and print-stats status into a PrinterState.State. The webhooks state
 * decides readiness, error and startup, and the print-stats state only refines the flags when the
 * printer is ready.
 */
@file:JvmName("MoonrakerPrinterStateMapperKt")

package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks

fun MoonrakerPrinterStateMapperInput?.map(): PrinterState.State {
    // A null input yields the default state with no flags derived.
    if (this == null) return PrinterState.State()
    // Missing webhooks count as not ready, so every print-stats check gated on ready below also
    // comes out false.
    val ready = webhooks?.state == MoonrakerWebhooks.State.Ready
    return PrinterState.State(
        webhooks?.stateMessage,
        PrinterState.Flags(
            ready,
            ready && stats?.state == MoonrakerPrintStats.State.Paused,
            ready && stats?.state == MoonrakerPrintStats.State.Printing,

            // Always false for Moonraker
            false,
            false,
            false,

            webhooks?.state in listOf(MoonrakerWebhooks.State.Error, MoonrakerWebhooks.State.Shutdown),
            ready && stats?.state in listOf(
                MoonrakerPrintStats.State.Standby,
                MoonrakerPrintStats.State.Complete,
                MoonrakerPrintStats.State.Error,
            ),
            false,
            false,
            webhooks?.state in listOf(MoonrakerWebhooks.State.Error, MoonrakerWebhooks.State.Shutdown),
            webhooks?.state == MoonrakerWebhooks.State.Startup,
        )
    )
}
