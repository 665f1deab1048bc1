/*
 * Bridges this Dagger graph to SharedBaseInjector: most providers read a property of
 * SharedBaseInjector.get() each time they are called, two look a type up through Koin's get() on
 * that injector, and two construct objects here. Nothing is scoped, so whether an instance is
 * reused depends on what the shared injector returns.
 */
package de.norlevo.octoapp.base.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import de.norlevo.octoapp.base.data.repository.AndroidMediaFileHelper
import de.norlevo.octoapp.base.data.repository.MediaFileRepository
import de.norlevo.octoapp.base.data.repository.NotificationIdRepository
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.network.SslKeyStoreHandler
import org.koin.core.component.get

/**
 * Hands on the repositories and the engines of the shared graph, so both graphs share them.
 */
@Module
class OctoPrintModule {

    /**
     * Bound as PrinterConfigurationRepository, which provideNotificationIdRepository below takes
     * as a parameter.
     */
    @Provides
    fun provideOctoPrintRepository() = SharedBaseInjector.get().printerConfigRepository

    @Provides
    fun provideOctoPrintProvider() = SharedBaseInjector.get().printerEngineProvider

    /**
     * Unscoped, so each injection creates its own NotificationIdRepository.
     */
    @Provides
    fun provideNotificationIdRepository(printerConfigurationRepository: PrinterConfigurationRepository, context: Context) = NotificationIdRepository()

    /**
     * Koin's reified get() picks the binding from the expected type, so the declared return type
     * is what selects MediaFileRepository.
     */
    @Provides
    fun provideMediaFileRepository(): MediaFileRepository = SharedBaseInjector.get().get()

    /**
     * Takes the MediaFileRepository that Koin returned above.
     */
    @Provides
    fun provideAndroidMediaFileHelper(mediaFileRepository: MediaFileRepository) = AndroidMediaFileHelper(mediaFileRepository)

    @Provides
    fun provideSerialCommunicationLogsRepository() = SharedBaseInjector.get().serialCommunicationLogsRepository

    @Provides
    fun provideGcodeFileRepository() = SharedBaseInjector.get().gcodeFileRepository

    @Provides
    fun providePinnedMenuItemRepository() = SharedBaseInjector.get().pinnedMenuItemRepository

    @Provides
    fun provideGcodeHistoryRepository() = SharedBaseInjector.get().gcodeHistoryRepository

    /**
     * Bound as ControlsPreferencesRepository, the property's type.
     */
    @Provides
    fun provideWidgetPreferencesRepository() = SharedBaseInjector.get().controlsPreferencesRepository

    @Provides
    fun provideLocalDnsResolver() = SharedBaseInjector.get().cachedDns

    @Provides
    fun provideTemperatureDataRepository() = SharedBaseInjector.get().temperatureDataRepository

    @Provides
    fun provideTutorialsRepository() = SharedBaseInjector.get().tutorialsRepository

    @Provides
    fun provideTimelapseRepository() = SharedBaseInjector.get().timelapseRepository

    @Provides
    fun provideExtrusionHistoryRepository() = SharedBaseInjector.get().extrusionHistoryRepository

    @Provides
    fun provideFileListRepository() = SharedBaseInjector.get().fileListRepository

    /**
     * As with the media file provider, the declared return type is what tells Koin's get() which
     * binding to fetch.
     */
    @Provides
    fun provideSslKeyStoreHandler(): SslKeyStoreHandler = SharedBaseInjector.get().get()
}
