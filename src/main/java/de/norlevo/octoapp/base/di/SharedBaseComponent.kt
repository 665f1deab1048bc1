/*
 * Builds the base object graph on the shared BaseComponent class. Repositories, preferences and
 * engines are lazy properties created on first access. Most use cases are constructed anew by a
 * function on every call. The file, webcam, app-config, language and bug-report use cases are
 * instead lazy single instances returned by plain accessors. Pieces not built here come from Koin
 * through get() or getKoin().get(), resolved by the expected type. Since everything is lazy, the
 * first call that touches a property decides when its object and everything it needs gets built.
 */
package de.norlevo.octoapp.base.di

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository
import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import de.norlevo.octoapp.base.data.repository.FileListRepository
import de.norlevo.octoapp.base.data.repository.GcodeFileRepository
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository
import de.norlevo.octoapp.base.data.repository.PrintHistoryRepository
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository
import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository
import de.norlevo.octoapp.base.data.repository.TimelapseRepository
import de.norlevo.octoapp.base.data.repository.MacroGroupsRepository
import de.norlevo.octoapp.base.data.repository.TutorialsRepository
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource
import de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource
import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.base.network.CachedDns
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.ActivateMaterialUseCase
import de.norlevo.octoapp.base.usecase.AutoConnectPrinterUseCase
import de.norlevo.octoapp.base.usecase.CancelObjectUseCase
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseGenericCore
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseMoonrakerCore
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseOctoPrintCore
import de.norlevo.octoapp.base.usecase.CreateProgressAppWidgetDataUseCase
import de.norlevo.octoapp.base.usecase.CyclePsuUseCase
import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.base.usecase.GetPrinterConnectionUseCase
import de.norlevo.octoapp.base.usecase.HandleAutomaticLightEventUseCase
import de.norlevo.octoapp.base.usecase.SelectMmu2FilamentUseCase
import de.norlevo.octoapp.base.usecase.TriggerInitialCancelObjectMessageUseCase
import de.norlevo.octoapp.base.network.AndroidNetworkServiceDiscovery
import de.norlevo.octoapp.base.network.dnssd.AndroidDnsSd
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase
import de.norlevo.octoapp.base.usecase.GenerateOctoEverywhereLiveLinkUseCase
import de.norlevo.octoapp.base.usecase.GetActiveHttpUrlUseCase
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase
import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.ChangeZOffsetUseCase
import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.ExecuteSystemCommandUseCase
import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase
import de.norlevo.octoapp.base.usecase.GetCurrentPrinterProfileUseCase
import de.norlevo.octoapp.base.usecase.GetExtrusionShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetPrintHistoryUseCase
import de.norlevo.octoapp.base.usecase.GetTuneStateUseCase
import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase
import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.RefreshBedMeshUseCase
import de.norlevo.octoapp.base.usecase.ResetZOffsetUseCase
import de.norlevo.octoapp.base.usecase.SaveZOffsetToConfigUseCase
import de.norlevo.octoapp.base.usecase.SetFanSpeedUseCase
import de.norlevo.octoapp.base.usecase.SetTargetTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.SetTemperatureOffsetUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase
import de.norlevo.octoapp.base.usecase.TunePrintUseCase
import de.norlevo.octoapp.base.usecase.ApplyWebcamTransformationsUseCase
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.base.usecase.CreateFolderUseCase
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.DownloadFileUseCase
import de.norlevo.octoapp.base.usecase.ExportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.GenericDownloadUseCase
import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase
import de.norlevo.octoapp.base.usecase.ImportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.usecase.MoveFileUseCase
import de.norlevo.octoapp.base.usecase.PerformPendingSettingsSave
import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.UploadFileUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuEjectSlotUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuLoadSlotUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuSetAutoRefillUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuUnloadSlotUseCase
import de.norlevo.octoapp.sharedcommon.di.BaseComponent
import de.norlevo.octoapp.sharedcommon.di.BaseModule
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider
import org.koin.core.component.get

/**
 * The shared graph of base: preferences, printer configurations, the engines and the
 * repositories. Each member is looked up once, on first use.
 */
class SharedBaseComponent(
    dependencies: List<BaseComponent>,
    modules: List<BaseModule>,
) : BaseComponent(dependencies = dependencies, modules = modules) {
    /**
     * Each provider object is the lazy initializer. lazy with a single initializer argument is
     * synchronized, so concurrent first readers get one instance. An initializer that throws is
     * run again on the next read.
     */
    val preferences: OctoPreferences by lazy(OctoPreferencesProvider(this, null, null))
    val printerConfigRepository: PrinterConfigurationRepository by lazy(PrinterConfigurationRepositoryProvider(this, null, null))
    /**
     * Nearly every use case below takes this provider. The first use case call therefore usually
     * builds the engine provider along with whatever its own provider needs.
     */
    val printerEngineProvider: PrinterEngineProvider by lazy(PrinterEngineProviderProvider(this, null, null))
    val sensitiveDataMask: SensitiveDataMask by lazy(SensitiveDataMaskProvider(this, null, null))
    val cachedDns: CachedDns by lazy(CachedDnsProvider(this, null, null))
    val keyStoreProvider: KeyStoreProvider by lazy(KeyStoreProviderProvider(this, null, null))
    val controlsPreferencesRepository: ControlsPreferencesRepository by lazy(ControlsPreferencesRepositoryProvider(this, null, null))
    val pinnedMenuItemRepository: PinnedMenuItemRepository by lazy(PinnedMenuItemRepositoryProvider(this, null, null))
    /**
     * Reading this property constructs SerialCommunicationLogsRepository, whose init starts
     * collecting all saved printers' messages in appScope. Until something reads it, no serial
     * lines are gathered.
     */
    val serialCommunicationLogsRepository: SerialCommunicationLogsRepository by lazy(SerialCommunicationLogsRepositoryProvider(this, null, null))
    /**
     * One FileListRepository instance backs both LoadFilesUseCase and LoadFileReferencesUseCase
     * below.
     */
    val fileListRepository: FileListRepository by lazy(FileListRepositoryProvider(this, null, null))
    val gcodeFileRepository: GcodeFileRepository by lazy(GcodeFileRepositoryProvider(this, null, null))
    val localGcodeFileDataSource: LocalGcodeFileDataSource by lazy(LocalGcodeFileDataSourceProvider(this, null, null))
    /**
     * Its downloadFile writes into an OutputStream the caller passes in, the same kind of stream
     * LocalGcodeFileDataSource.storeFile hands to its write lambda.
     */
    val remoteGcodeFileDataSource: RemoteGcodeFileDataSource by lazy(RemoteGcodeFileDataSourceProvider(this, null, null))
    /**
     * The same instance goes to ExecuteGcodeCommandUseCase and GetGcodeShortcutsUseCase below, so
     * both work on one G-code history.
     */
    val gcodeHistoryRepository: GcodeHistoryRepository by lazy(GcodeHistoryRepositoryProvider(this, null, null))
    /**
     * Likewise shared by ExtrudeFilamentUseCase and GetExtrusionShortcutsUseCase.
     */
    val extrusionHistoryRepository: ExtrusionHistoryRepository by lazy(ExtrusionHistoryRepositoryProvider(this, null, null))
    val temperatureDataRepository: TemperatureDataRepository by lazy(TemperatureDataRepositoryProvider(this, null, null))
    /**
     * One instance per component means every observer of a printer's timelapse shares one status
     * flow. The status is fetched by whichever collector first finds it null.
     */
    val timelapseRepository: TimelapseRepository by lazy(TimelapseRepositoryProvider(this, null, null))
    /**
     * One instance here keeps the tutorial list and its loading flag shared, so
     * getNewTutorialsCount starts at most one background load while none is running.
     */
    val tutorialsRepository: TutorialsRepository by lazy(TutorialsRepositoryProvider(this, null, null))
    /**
     * Taken from Koin instead of a provider object. The lazy keeps the first instance Koin returns
     * for the life of this component.
     */
    val macroGroupsRepository: MacroGroupsRepository by lazy { getKoin().get() }

    /**
     * Delegates to the engine provider, so the first call builds it if nothing has yet.
     */
    fun httpClientSettings(): HttpClientSettings = printerEngineProvider.httpClientSettings()

    // Use cases: connection, power, materials
    fun getPowerDevicesUseCase() = GetPowerDevicesUseCase(printerEngineProvider)
    fun autoConnectPrinterUseCase() = AutoConnectPrinterUseCase(printerEngineProvider)
    /**
     * Builds all three cores on every call, each with new use case instances. octoPrintCore and
     * genericCore each get their own GetPowerDevicesUseCase, and octoPrintCore also a new
     * AutoConnectPrinterUseCase. Only the preferences, the configuration repository and the engine
     * provider are shared.
     */
    fun connectPrinterUseCase() = ConnectPrinterUseCase(
        printerConfigurationRepository = printerConfigRepository,
        octoPrintCore = ConnectPrinterUseCaseOctoPrintCore(preferences, printerConfigRepository, printerEngineProvider, getPowerDevicesUseCase(), autoConnectPrinterUseCase()),
        moonrakerCore = ConnectPrinterUseCaseMoonrakerCore(preferences, printerConfigRepository, printerEngineProvider),
        genericCore = ConnectPrinterUseCaseGenericCore(printerConfigRepository, printerEngineProvider, getPowerDevicesUseCase()),
    )
    fun getPrinterConnectionUseCase() = GetPrinterConnectionUseCase(printerEngineProvider)
    /**
     * Gets a new GetPowerDevicesUseCase, not one shared with other callers;
     * handleAutomaticLightEventUseCase below does the same.
     */
    fun cyclePsuUseCase() = CyclePsuUseCase(printerConfigRepository, getPowerDevicesUseCase())
    fun handleAutomaticLightEventUseCase() = HandleAutomaticLightEventUseCase(preferences, getPowerDevicesUseCase())
    fun getMaterialsUseCase() = GetMaterialsUseCase(printerEngineProvider)
    fun activateMaterialUseCase() = ActivateMaterialUseCase(printerEngineProvider)
    fun cancelObjectUseCase() = CancelObjectUseCase(printerEngineProvider)
    fun triggerInitialCancelObjectMessageUseCase() = TriggerInitialCancelObjectMessageUseCase(printerEngineProvider)
    fun selectMmu2FilamentUseCase() = SelectMmu2FilamentUseCase(printerEngineProvider)
    /**
     * Needs both the configuration repository and the engine provider, so a first call here builds
     * both.
     */
    fun createProgressAppWidgetDataUseCase() = CreateProgressAppWidgetDataUseCase(printerConfigRepository, printerEngineProvider)
    // Use cases: network, sign-in, remote access
    fun testPrinterNetworkStackUseCase() = TestPrinterNetworkStackUseCase(printerEngineProvider)
    /**
     * Reads Platform from Koin and uses its Android context twice: for AndroidDnsSd, then for
     * AndroidNetworkServiceDiscovery wrapped around it. Each call creates a fresh discovery stack.
     */
    fun discoverOctoPrintUseCase() = getKoin().get<Platform>().context.let { DiscoverOctoPrintUseCase(AndroidNetworkServiceDiscovery(it, AndroidDnsSd(it))) }
    fun requestApiAccessUseCase() = RequestApiAccessUseCase(printerEngineProvider)
    fun updateInstanceCapabilitiesUseCase() = UpdateInstanceCapabilitiesUseCase(printerConfigRepository, printerEngineProvider)
    fun testWebcamNetworkStackUseCase() = TestWebcamNetworkStackUseCase(printerEngineProvider)
    fun getActiveHttpUrlUseCase() = GetActiveHttpUrlUseCase(printerEngineProvider)
    /**
     * Combines the lazy CachedDns, the Android context from Koin's Platform and a fresh
     * GetActiveHttpUrlUseCase built on the engine provider.
     */
    fun openOctoPrintWebUseCase() = OpenOctoprintWebUseCase(getActiveHttpUrlUseCase(), cachedDns, getKoin().get<Platform>().context)
    /**
     * The third argument comes from Koin, resolved by that constructor parameter's type. If Koin
     * has no binding for it, the call throws at run time instead of failing at build time.
     */
    fun registerWithCompanionPluginUseCase() = RegisterWithCompanionPluginUseCase(printerConfigRepository, printerEngineProvider, getKoin().get())
    fun setAlternativeWebUrlUseCase() = SetAlternativeWebUrlUseCase(printerConfigRepository)
    /**
     * UpdateNgrokTunnelUseCase and HandleObicoAppPortalSuccessUseCase each receive their own
     * SetAlternativeWebUrlUseCase, all around the same configuration repository.
     */
    fun updateNgrokTunnelUseCase() = UpdateNgrokTunnelUseCase(printerConfigRepository, setAlternativeWebUrlUseCase())
    /**
     * The only argument is resolved from Koin by parameter type on each call.
     */
    fun getRemoteServiceConnectUrlUseCase() = GetRemoteServiceConnectUrlUseCase(getKoin().get())
    fun handleOctoEverywhereAppPortalSuccessUseCase() = HandleOctoEverywhereAppPortalSuccessUseCase(printerConfigRepository)
    fun handleObicoAppPortalSuccessUseCase() = HandleObicoAppPortalSuccessUseCase(setAlternativeWebUrlUseCase())
    fun generateOctoEverywhereLiveLinkUseCase() = GenerateOctoEverywhereLiveLinkUseCase(printerConfigRepository)
    // Use cases: printer control
    private val printHistoryRepository: PrintHistoryRepository by lazy { getKoin().get() }
    /**
     * The use cases from here to the MMU ones are built anew per call. Anything they keep between
     * calls lives only in the shared provider or repositories they receive.
     */
    fun applyTemperaturePresetUseCase() = ApplyTemperaturePresetUseCase(printerConfigRepository, printerEngineProvider)
    fun setTargetTemperaturesUseCase() = SetTargetTemperaturesUseCase(printerEngineProvider)
    fun setTemperatureOffsetUseCase() = SetTemperatureOffsetUseCase(printerEngineProvider)
    fun jogPrintHeadUseCase() = JogPrintHeadUseCase(printerConfigRepository, printerEngineProvider)
    fun homePrintHeadUseCase() = HomePrintHeadUseCase(printerEngineProvider)
    fun movePrintHeadUseCase() = MovePrintHeadUseCase(printerEngineProvider)
    /**
     * Receives the shared extrusion history, the same one getExtrusionShortcutsUseCase reads.
     */
    fun extrudeFilamentUseCase() = ExtrudeFilamentUseCase(printerEngineProvider, extrusionHistoryRepository)
    /**
     * Receives the shared G-code history, the same one getGcodeShortcutsUseCase reads.
     */
    fun executeGcodeCommandUseCase() = ExecuteGcodeCommandUseCase(printerEngineProvider, gcodeHistoryRepository)
    fun getGcodeShortcutsUseCase() = GetGcodeShortcutsUseCase(gcodeHistoryRepository)
    fun getExtrusionShortcutsUseCase() = GetExtrusionShortcutsUseCase(extrusionHistoryRepository)
    fun startPrintJobUseCase() = StartPrintJobUseCase(printerEngineProvider)
    fun togglePausePrintJobUseCase() = TogglePausePrintJobUseCase(printerEngineProvider)
    fun cancelPrintJobUseCase() = CancelPrintJobUseCase(printerEngineProvider)
    fun emergencyStopUseCase() = EmergencyStopUseCase(printerEngineProvider)
    fun tunePrintUseCase() = TunePrintUseCase(printerEngineProvider)
    fun getTuneStateUseCase() = GetTuneStateUseCase(printerEngineProvider)
    fun changeZOffsetUseCase() = ChangeZOffsetUseCase(printerEngineProvider)
    fun resetZOffsetUseCase() = ResetZOffsetUseCase(printerEngineProvider)
    fun saveZOffsetToConfigUseCase() = SaveZOffsetToConfigUseCase(printerEngineProvider)
    fun performPendingSettingsSave() = PerformPendingSettingsSave(printerEngineProvider)
    fun setFanSpeedUseCase() = SetFanSpeedUseCase(printerEngineProvider)
    fun executeSystemCommandUseCase() = ExecuteSystemCommandUseCase(printerEngineProvider)
    fun getCurrentPrinterProfileUseCase() = GetCurrentPrinterProfileUseCase(printerEngineProvider)
    /**
     * Reading printHistoryRepository here triggers the Koin lookup on the first call.
     */
    fun getPrintHistoryUseCase() = GetPrintHistoryUseCase(printHistoryRepository)
    fun refreshBedMeshUseCase() = RefreshBedMeshUseCase(printerConfigRepository, printerEngineProvider)
    /**
     * The four MMU use cases need only the engine provider and are new objects on every call.
     */
    fun mmuLoadSlotUseCase() = MmuLoadSlotUseCase(printerEngineProvider)
    fun mmuUnloadSlotUseCase() = MmuUnloadSlotUseCase(printerEngineProvider)
    fun mmuEjectSlotUseCase() = MmuEjectSlotUseCase(printerEngineProvider)
    fun mmuSetAutoRefillUseCase() = MmuSetAutoRefillUseCase(printerEngineProvider)
    // Use cases: files, webcam, app config, app
    private val loadFiles by lazy { LoadFilesUseCase(fileListRepository) }
    private val loadFileReferences by lazy { LoadFileReferencesUseCase(fileListRepository) }
    private val moveFile by lazy { MoveFileUseCase(printerEngineProvider) }
    private val deleteFile by lazy { DeleteFileUseCase(printerEngineProvider) }
    private val createFolder by lazy { CreateFolderUseCase(printerEngineProvider) }
    /**
     * The second constructor argument comes from Koin via get(), resolved by parameter type when
     * the lazy first runs. uploadFile below does the same.
     */
    private val downloadFile by lazy { DownloadFileUseCase(printerEngineProvider, get()) }
    private val uploadFile by lazy { UploadFileUseCase(printerEngineProvider, get()) }
    private val genericDownload by lazy { GenericDownloadUseCase(printerEngineProvider) }
    private val getWebcamSettings by lazy { GetWebcamSettingsUseCase(printerEngineProvider) }
    private val applyWebcamTransformations by lazy { ApplyWebcamTransformationsUseCase() }
    /**
     * Built with the same getWebcamSettings and applyWebcamTransformations instances the accessors
     * below hand out. Reading this property first therefore creates those two as well.
     */
    private val getWebcamSnapshot by lazy { GetWebcamSnapshotUseCase(printerEngineProvider, getWebcamSettings, applyWebcamTransformations) }
    /**
     * Export and import share this graph's preferences and configuration repository instances with
     * everything else here.
     */
    private val exportAppConfig by lazy { ExportAppConfigUseCase(preferences, printerConfigRepository) }
    /**
     * The two transfer use cases take no constructor arguments.
     */
    private val uploadAppConfigTransfer by lazy { UploadAppConfigTransferUseCase() }
    private val downloadAppConfigTransfer by lazy { DownloadAppConfigTransferUseCase() }
    private val importAppConfig by lazy { ImportAppConfigUseCase(preferences, printerConfigRepository) }
    /**
     * Getting and setting the language both work on the single preferences instance.
     */
    private val getAppLanguage by lazy { GetAppLanguageUseCase(preferences) }
    private val setAppLanguage by lazy { SetAppLanguageUseCase(preferences) }
    private val createBugReport by lazy { CreateBugReportUseCase() }
    /**
     * The accessors only return the lazy fields. The first call to each builds its use case, and
     * later calls return that same object.
     */
    fun loadFilesUseCase() = loadFiles
    fun loadFileReferencesUseCase() = loadFileReferences
    fun moveFileUseCase() = moveFile
    fun deleteFileUseCase() = deleteFile
    fun createFolderUseCase() = createFolder
    fun downloadFileUseCase() = downloadFile
    fun uploadFileUseCase() = uploadFile
    fun genericDownloadUseCase() = genericDownload
    fun getWebcamSettingsUseCase() = getWebcamSettings
    fun applyWebcamTransformationsUseCase() = applyWebcamTransformations
    fun getWebcamSnapshotUseCase() = getWebcamSnapshot
    fun exportAppConfigUseCase() = exportAppConfig
    fun uploadAppConfigTransferUseCase() = uploadAppConfigTransfer
    fun downloadAppConfigTransferUseCase() = downloadAppConfigTransfer
    fun importAppConfigUseCase() = importAppConfig
    fun getAppLanguageUseCase() = getAppLanguage
    fun setAppLanguageUseCase() = setAppLanguage
    fun createBugReportUseCase() = createBugReport
}
