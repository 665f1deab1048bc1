/*
 * Maps an instance's passive engine events to mailbox topics, drops consecutive repeats, and
 * passes them to its event handler with retry.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.ext.collectSaveWithRetry
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun FileListRepository.collectPassiveEvents(instanceId: String) = printerEngineProvider
    .passiveEventFlow(instanceId)
    .let(::NotNullEventFlow)
    .distinctUntilChanged()
    .collectSaveWithRetry(collectEventHandler(instanceId))
