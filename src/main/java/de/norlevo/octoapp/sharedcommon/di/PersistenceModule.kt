/*
 * Provides the settings store and the file manager as singletons, each built from the Platform
 * found in the same container.
 */
package de.norlevo.octoapp.sharedcommon.di

import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.io.FileManager
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import org.koin.core.module.Module
import org.koin.dsl.module

class PersistenceModule : BaseModule {

    override val koinModule: Module = module {
        // get() needs a Platform definition, such as the one from PlatformModule, in the same
        // component.
        single { provideSettings(platform = get()) }
        single { provideFileManager(platform = get()) }
    }

    private fun provideSettings(platform: Platform) = SettingsStore(platform)

    private fun provideFileManager(platform: Platform) = FileManager(platform)
}
