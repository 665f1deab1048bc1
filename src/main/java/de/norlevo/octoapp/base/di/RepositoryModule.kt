/*
 * Registers the app's repositories and G-code data sources with Koin as singletons, so each type
 * gets one instance for the container's lifetime. Each block runs only when its type is first
 * requested. Its get() calls then pull dependencies from this or other loaded modules, matching
 * them by the constructor parameter types. Because of that lazy resolution, declaration order
 * inside this module does not matter.
 */
package de.norlevo.octoapp.base.di

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository
import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import de.norlevo.octoapp.base.data.repository.FileListRepository
import de.norlevo.octoapp.base.data.repository.GcodeFileRepository
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import de.norlevo.octoapp.base.data.repository.MacroGroupsRepository
import de.norlevo.octoapp.base.data.repository.MediaFileRepository
import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository
import de.norlevo.octoapp.base.data.repository.PrintHistoryRepository
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository
import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository
import de.norlevo.octoapp.base.data.repository.TimelapseRepository
import de.norlevo.octoapp.base.data.repository.TutorialsRepository
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource
import de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource
import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.sharedcommon.di.BaseModule
import de.norlevo.octoapp.sharedcommon.io.FileManager
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedexternalapis.tutorials.TutorialApi
import org.koin.dsl.module

class RepositoryModule : BaseModule {
    override val koinModule = module {
        single {
            ExtrusionHistoryRepository()
        }

        single {
            GcodeHistoryRepository()
        }

        // The typed locals fix which definitions get() looks up. OctoPreferences is declared
        // further down but still resolves, because the lookup only happens when this block first
        // runs.
        single {
            val store: SettingsStore = get()
            val sensitiveDataMask: SensitiveDataMask = get()
            val preferences: OctoPreferences = get()
            PrinterConfigurationRepository(
                store,
                sensitiveDataMask,
                preferences,
            )
        }
        single {
            // Preferences are given the SettingsStore view returned by forNameSpace("settings"),
            // not the store resolved from the container itself.
            OctoPreferences(
                get<SettingsStore>().forNameSpace("settings")
            )
        }
        single {
            ControlsPreferencesRepository(
                get()
            )
        }
        single {
            // Each bare get() is resolved by the type of the constructor parameter it fills. If
            // any of those types has no definition, the first request for this repository fails.
            FileListRepository(
                get(),
                get()
            )
        }
        single {
            PrintHistoryRepository(
                get(),
                get()
            )
        }
        single {
            SerialCommunicationLogsRepository(
                get(),
                get(),
            )
        }
        single {
            TemperatureDataRepository()
        }
        single {
            // TutorialApi is constructed inline instead of resolved from the container, so Koin
            // cannot supply a replacement. Because this is a single, it is built only once.
            TutorialsRepository(
                TutorialApi(),
                get(),
            )
        }
        single {
            PinnedMenuItemRepository(
                get(),
            )
        }
        single {
            TimelapseRepository(
                get(),
            )
        }
        single {
            GcodeFileRepository(
                get(),
                get(),
            )
        }
        single {
            MediaFileRepository(
                get(),
                get(),
            )
        }
        single { MacroGroupsRepository(get()) }
        // The local source receives the FileManager view from forNameSpace("gcode"), plus one more
        // dependency resolved by parameter type.
        single { LocalGcodeFileDataSource(get<FileManager>().forNameSpace("gcode"), get()) }
        single { RemoteGcodeFileDataSource(get()) }
    }
}
