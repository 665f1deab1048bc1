/*
 * Lists what the base Dagger graph exposes to the graphs built on it: the Android context and
 * preferences, the G-code cache, printer configurations and engine access, the repositories, and
 * one provision method per use case. Dagger generates the implementation. Each method is resolved
 * from the graph's bindings by its return type, plus a qualifier where one is given. A method name
 * that differs from its type therefore changes nothing for the lookup.
 */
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
import de.norlevo.octoapp.base.usecase.ActivateMaterialUseCase
import de.norlevo.octoapp.base.usecase.AddMediaToGalleryUseCase
import de.norlevo.octoapp.base.usecase.ApplyAppThemeUseCase
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase
import de.norlevo.octoapp.base.usecase.AutoConnectPrinterUseCase
import de.norlevo.octoapp.base.usecase.CancelObjectUseCase
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.base.usecase.CreateFolderUseCase
import de.norlevo.octoapp.base.usecase.CreateProgressAppWidgetDataUseCase
import de.norlevo.octoapp.base.usecase.CyclePsuUseCase
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase
import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.ExecuteSystemCommandUseCase
import de.norlevo.octoapp.base.usecase.ExportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase
import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.GetExtrusionShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.base.usecase.GetPrinterConnectionUseCase
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase
import de.norlevo.octoapp.base.usecase.HandleAutomaticLightEventUseCase
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.ImportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase
import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.usecase.MoveFileUseCase
import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase
import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase
import de.norlevo.octoapp.base.usecase.SelectMmu2FilamentUseCase
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase
import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.SetTargetTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.SetTemperatureOffsetUseCase
import de.norlevo.octoapp.base.usecase.ShareFileUseCase
import de.norlevo.octoapp.base.usecase.ShareImageUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase
import de.norlevo.octoapp.base.usecase.TriggerInitialCancelObjectMessageUseCase
import de.norlevo.octoapp.base.usecase.TunePrintUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase
import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase
import java.io.File
import javax.inject.Named

/**
 * The Dagger graph of base, built by DaggerBaseComponent and handed to the graphs of the UI,
 * sign-in and help. Its repositories are those of the shared graph.
 */
interface BaseComponent {
    @Named("localized")
    fun localizedContext(): Context
    fun context(): Context
    fun app(): Application
    fun sharedPreferences(): SharedPreferences
    /**
     * OctoPreferences is the settings type the repositories here read. Examples are the G-code
     * cache limit and slicer layer detection in LocalGcodeFileDataSource, and the tutorials-seen
     * time in TutorialsRepository. sharedPreferences() above is Android's own preferences type.
     */
    fun octoPreferences(): OctoPreferences
    fun publicFileDirectory(): File
    fun publicFileFactory(): FileModule.PublicFileFactory
    /**
     * In NetworkModule's Koin graph, this handler is built from the Platform context, and the same
     * instance is also bound as KeyStoreProvider.
     */
    fun sslKeyStoreHandler(): SslKeyStoreHandler
    /**
     * Gives dependents the on-device G-code cache directly. Its storeFile deletes a file whose
     * write failed, and after a good write it trims the cache through LocalCacheSizeCheck.
     */
    fun localGcodeFileDataSource(): LocalGcodeFileDataSource
    fun octoPrintInstanceInformationSerializer(): OctoPrintInstanceInformationSerializer
    /**
     * Despite its name, this returns the PrinterConfigurationRepository. Its instance flow decides
     * which printers SerialCommunicationLogsRepository keeps logs for, and stale ones are dropped
     * when a printer disappears from it.
     */
    fun octoPrintRepository(): PrinterConfigurationRepository
    /**
     * Likewise returns PrinterEngineProvider, through which the repositories reach a printer's
     * APIs. Examples are printer(instanceId).timelapseApi in TimelapseRepository and filesApi in
     * RemoteGcodeFileDataSource.
     */
    fun octoPrintProvider(): PrinterEngineProvider
    /**
     * Constructing this repository launches coroutines in appScope that follow every saved
     * printer's messages. The first request for it therefore starts background collection of
     * serial logs, kept at up to a thousand lines per printer.
     */
    fun serialCommunicationLogsRepository(): SerialCommunicationLogsRepository
    fun gcodeFileRepository(): GcodeFileRepository
    fun pinnedMenuItemsRepository(): PinnedMenuItemRepository
    fun gcodeHistoryRepository(): GcodeHistoryRepository
    /**
     * Returns ControlsPreferencesRepository under the name widgetPreferencesRepository; the lookup
     * goes by the type.
     */
    fun widgetPreferencesRepository(): ControlsPreferencesRepository
    /**
     * Typed as CachedDns. NetworkModule registers LocalDnsResolver as the CachedDns single in the
     * Koin graph.
     */
    fun localDnsResolver(): CachedDns
    fun notificationIdRepository(): NotificationIdRepository
    fun temperatureDataRepository(): TemperatureDataRepository
    /**
     * TutorialsRepository keeps the loaded list and its loading flag in its own fields, so the
     * load-once rule holds per instance. Callers holding different instances would each fetch the
     * list again.
     */
    fun tutorialsRepository(): TutorialsRepository
    fun androidMediaFileHelper(): AndroidMediaFileHelper
    fun mediaFileRepository(): MediaFileRepository
    /**
     * TimelapseRepository holds its per-printer status flows inside the instance. An updateConfig
     * through one instance is seen only by collectors of that same instance, so all callers need
     * to receive one shared object.
     */
    fun timelapseRepository(): TimelapseRepository
    fun extrusionHistoryRepository(): ExtrusionHistoryRepository
    /**
     * Use case provision methods start here. Several names differ from their types:
     * setTargetTemperatureUseCase, loadFileReferenceUseCase, openOctoPrintWebUseCase,
     * registerWithCompanionUseCase and getConnectOctoEverywhereUrlUseCase. As with the
     * repositories, only the type counts for Dagger.
     */
    fun setTargetTemperatureUseCase(): SetTargetTemperaturesUseCase
    fun applyTemperaturePresetUseCase(): ApplyTemperaturePresetUseCase
    fun setTemperatureOffsetUseCase(): SetTemperatureOffsetUseCase
    fun homePrintHeadUseCase(): HomePrintHeadUseCase
    fun jogPrintHeadUseCase(): JogPrintHeadUseCase
    fun movePrintHeadUseCase(): MovePrintHeadUseCase
    fun executeGcodeCommandUseCase(): ExecuteGcodeCommandUseCase
    fun extrudeFilamentUseCase(): ExtrudeFilamentUseCase
    fun loadFilesUseCase(): LoadFilesUseCase
    fun loadFileReferenceUseCase(): LoadFileReferencesUseCase
    fun startPrintJobUseCase(): StartPrintJobUseCase
    fun cancelPrintJobUseCase(): CancelPrintJobUseCase
    fun togglePausePrintJobUseCase(): TogglePausePrintJobUseCase
    fun emergencyStopUseCase(): EmergencyStopUseCase
    fun openOctoPrintWebUseCase(): OpenOctoprintWebUseCase
    fun createBugReportUseCase(): CreateBugReportUseCase
    fun updateInstanceCapabilitiesUseCase(): UpdateInstanceCapabilitiesUseCase
    fun registerWithCompanionUseCase(): RegisterWithCompanionPluginUseCase
    fun getAppLanguageUseCase(): GetAppLanguageUseCase
    fun setAppLanguageUseCase(): SetAppLanguageUseCase
    fun setAlternativeWebUrlUseCase(): SetAlternativeWebUrlUseCase
    fun getPowerDevicesUseCase(): GetPowerDevicesUseCase
    fun applyAppThemeUseCase(): ApplyAppThemeUseCase
    fun executeSystemCommandUseCase(): ExecuteSystemCommandUseCase
    fun getWebcamSettingsUseCase(): GetWebcamSettingsUseCase
    fun createProgressAppWidgetDataUseCase(): CreateProgressAppWidgetDataUseCase
    fun getMaterialsUseCase(): GetMaterialsUseCase
    fun activateMaterialUseCase(): ActivateMaterialUseCase
    fun cyclePsuUseCase(): CyclePsuUseCase
    fun updateNgrokTunnelUseCase(): UpdateNgrokTunnelUseCase
    fun handleOctoEverywhereAppPortalSuccessUseCase(): HandleOctoEverywhereAppPortalSuccessUseCase
    fun handleObicoAppPortalSuccessUseCase(): HandleObicoAppPortalSuccessUseCase
    /**
     * The import and export use cases are built in SharedBaseComponent from the preferences and
     * the printer configuration repository. The two transfer use cases there take no constructor
     * arguments.
     */
    fun importAppConfigUseCase(): ImportAppConfigUseCase
    fun exportAppConfigUseCase(): ExportAppConfigUseCase
    fun uploadAppConfigTransferUseCase(): UploadAppConfigTransferUseCase
    fun downloadAppConfigTransferUseCase(): DownloadAppConfigTransferUseCase
    /**
     * SharedBaseComponent builds this on each call around Android network service discovery and
     * the Platform context, so no discovery state is shared between two callers there.
     */
    fun discoverOctoPrintUseCase(): DiscoverOctoPrintUseCase
    fun requestApiAccessUseCase(): RequestApiAccessUseCase
    fun testPrinterNetworkStackUseCase(): TestPrinterNetworkStackUseCase
    fun testWebcamNetworkStackUseCase(): TestWebcamNetworkStackUseCase
    fun deleteFileUseCase(): DeleteFileUseCase
    fun moveFileUseCase(): MoveFileUseCase
    fun createFolderUseCase(): CreateFolderUseCase
    fun shareImageUseCase(): ShareImageUseCase
    fun getConnectOctoEverywhereUrlUseCase(): GetRemoteServiceConnectUrlUseCase
    fun selectMmu2FilamentUseCase(): SelectMmu2FilamentUseCase
    /**
     * In SharedBaseComponent this use case is built from the same webcam settings and
     * transformation instances that getWebcamSettingsUseCase returns.
     */
    fun getWebcamSnapshotUseCase(): GetWebcamSnapshotUseCase
    fun handleAutomaticLightEventUseCase(): HandleAutomaticLightEventUseCase
    fun getGcodeShortcutsUseCase(): GetGcodeShortcutsUseCase
    fun getExtrusionShortcutsUseCase(): GetExtrusionShortcutsUseCase
    fun tunePrintUseCase(): TunePrintUseCase
    fun triggerInitialCancelObjectMessageUseCase(): TriggerInitialCancelObjectMessageUseCase
    fun cancelObjectUseCase(): CancelObjectUseCase
    fun autoConnectPrinterUseCase(): AutoConnectPrinterUseCase
    fun getPrinterConnectionUseCase(): GetPrinterConnectionUseCase
    fun addMediaToGalleryUseCase(): AddMediaToGalleryUseCase
    fun shareFileUseCase(): ShareFileUseCase
}
