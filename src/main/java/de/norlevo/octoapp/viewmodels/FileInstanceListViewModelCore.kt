/*
 * Builds a flow of display entries for each configured printer instance, each linking to that
 * instance's file manager root. The repository's instance map is combined with the preferences
 * flow, so a fresh InstanceList is produced whenever either source emits, and the map's values are
 * sorted before mapping.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.data.models.getColors
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.system.label
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy

class FileInstanceListViewModelCore : BaseViewModelCore("") {

    /**
     * Both dependencies are fetched from the shared injector once, when the core is constructed.
     */
    private val repository = SharedBaseInjector.get().printerConfigRepository
    private val preferences = SharedBaseInjector.get().preferences

    data class InstanceList(
        val instances: List<Instance>
    )

    data class Instance(
        val label: String,
        val type: String,
        val colors: Settings.Appearance.Colors,
        val url: String
    )

    // Preferences are only used to re-emit the list when the control center settings change
    val instances = combine(
        repository.allInstanceInformationFlow(),
        preferences.updatedFlow.distinctUntilChangedBy { it.controlCenterSettings }
    ) { map, _ ->
        InstanceList(
            map.values.sorted().map {
                // The label extension is reached even when systemInfo is null, so it must accept a
                // null interface type; the URL opens path "/" for this instance id.
                Instance(
                    label = it.label,
                    type = it.systemInfo?.interfaceType.label,
                    colors = it.getColors(),
                    url = UriLibrary.getFileManagerUri(instanceId = it.id, startAtPath = "/", fileName = it.label).toString(),
                )
            }
        )
    }
}
