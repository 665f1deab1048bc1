package de.norlevo.octoapp.base.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.OctoPrintInstanceInformationSerializer
import de.norlevo.octoapp.base.data.repository.AndroidMediaFileHelper
import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository
import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import de.norlevo.octoapp.base.data.repository.GcodeFileRepository
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import de.norlevo.octoapp.base.data.repository.MediaFileRepository
import de.norlevo.octoapp.base.data.repository.NotificationIdRepository
import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository
import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository
import de.norlevo.octoapp.base.data.repository.TimelapseRepository
import de.norlevo.octoapp.base.data.repository.TutorialsRepository
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource
import de.norlevo.octoapp.base.di.modules.FileModule
import de.norlevo.octoapp.base.network.CachedDns
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.network.SslKeyStoreHandler
import java.io.File

/**
 * The Dagger graph of base, built by DaggerBaseComponent and handed to the graphs of the UI,
 * sign-in and help. Its repositories are those of the shared graph.
 */
interface BaseComponent {
    fun localizedContext(): Context
    fun context(): Context
    fun app(): Application
    fun sharedPreferences(): SharedPreferences
    fun octoPreferences(): OctoPreferences
    fun publicFileDirectory(): File
    fun publicFileFactory(): FileModule.PublicFileFactory
    fun sslKeyStoreHandler(): SslKeyStoreHandler
    fun localGcodeFileDataSource(): LocalGcodeFileDataSource
    fun octoPrintInstanceInformationSerializer(): OctoPrintInstanceInformationSerializer
    fun octorPrintRepository(): PrinterConfigurationRepository
    fun octoPrintProvider(): PrinterEngineProvider
    fun serialCommunicationLogsRepository(): SerialCommunicationLogsRepository
    fun gcodeFileRepository(): GcodeFileRepository
    fun pinnedMenuItemsRepository(): PinnedMenuItemRepository
    fun gcodeHistoryRepository(): GcodeHistoryRepository
    fun widgetPreferencesRepository(): ControlsPreferencesRepository
    fun localDnsResolver(): CachedDns
    fun notificationIdRepository(): NotificationIdRepository
    fun temperatureDataRepository(): TemperatureDataRepository
    fun tutorialsRepository(): TutorialsRepository
    fun androidMediaFileHelper(): AndroidMediaFileHelper
    fun mediaFileRepository(): MediaFileRepository
    fun timelapseRepository(): TimelapseRepository
    fun extrusionHistoryRepository(): ExtrusionHistoryRepository
}
