/*
 * Builds the passive connection-event flow for one printer config and turns it into connection
 * states, passing the config and its paired Boolean to connectionStateMapping.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

internal fun BaseOrchestratorViewModelCore.passiveConnectionFlow(printerConfig: Pair<PrinterConfigurationV3, Boolean>) =
    printerProvider.passiveConnectionEventFlow(
        tag = "orchestrator-passive",
        instanceId = printerConfig.first.id,
    ).connectionStateMapping(printerConfig.first, printerConfig.second)
