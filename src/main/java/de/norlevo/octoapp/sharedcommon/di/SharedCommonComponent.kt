/*
 * Exposes the shared services from the Koin graph that BaseComponent builds out of the given
 * modules. Each getter calls get() on every access. json is the fixed settingsJson and is not
 * taken from the graph.
 */
package de.norlevo.octoapp.sharedcommon.di

import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.io.FileManager
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import kotlinx.serialization.json.Json
import org.koin.core.component.get

/**
 * The shared graph: built from a PlatformModule and a PersistenceModule.
 */
class SharedCommonComponent(modules: List<BaseModule>) : BaseComponent(modules = modules) {
    val platform: Platform get() = get()
    val settings: SettingsStore get() = get()
    val fileManager: FileManager get() = get()
    val json: Json get() = settingsJson
}
