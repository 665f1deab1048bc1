package de.norlevo.octoapp.base.di

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository
import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import de.norlevo.octoapp.base.data.repository.FileListRepository
import de.norlevo.octoapp.base.data.repository.GcodeFileRepository
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository
import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository
import de.norlevo.octoapp.base.data.repository.TimelapseRepository
import de.norlevo.octoapp.base.data.repository.TutorialsRepository
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource
import de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource
import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.base.network.CachedDns
import de.norlevo.octoapp.base.network.PrinterEngineProvider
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
import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.UploadFileUseCase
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
    val preferences: OctoPreferences by lazy(OctoPreferencesProvider(this, null, null))
    val printerConfigRepository: PrinterConfigurationRepository by lazy(PrinterConfigurationRepositoryProvider(this, null, null))
    val printerEngineProvider: PrinterEngineProvider by lazy(PrinterEngineProviderProvider(this, null, null))
    val sensitiveDataMask: SensitiveDataMask by lazy(SensitiveDataMaskProvider(this, null, null))
    val cachedDns: CachedDns by lazy(CachedDnsProvider(this, null, null))
    val keyStoreProvider: KeyStoreProvider by lazy(KeyStoreProviderProvider(this, null, null))
    val controlsPreferencesRepository: ControlsPreferencesRepository by lazy(ControlsPreferencesRepositoryProvider(this, null, null))
    val pinnedMenuItemRepository: PinnedMenuItemRepository by lazy(PinnedMenuItemRepositoryProvider(this, null, null))
    val serialCommunicationLogsRepository: SerialCommunicationLogsRepository by lazy(SerialCommunicationLogsRepositoryProvider(this, null, null))
    val fileListRepository: FileListRepository by lazy(FileListRepositoryProvider(this, null, null))
    val gcodeFileRepository: GcodeFileRepository by lazy(GcodeFileRepositoryProvider(this, null, null))
    val localGcodeFileDataSource: LocalGcodeFileDataSource by lazy(LocalGcodeFileDataSourceProvider(this, null, null))
    val remoteGcodeFileDataSource: RemoteGcodeFileDataSource by lazy(RemoteGcodeFileDataSourceProvider(this, null, null))
    val gcodeHistoryRepository: GcodeHistoryRepository by lazy(GcodeHistoryRepositoryProvider(this, null, null))
    val extrusionHistoryRepository: ExtrusionHistoryRepository by lazy(ExtrusionHistoryRepositoryProvider(this, null, null))
    val temperatureDataRepository: TemperatureDataRepository by lazy(TemperatureDataRepositoryProvider(this, null, null))
    val timelapseRepository: TimelapseRepository by lazy(TimelapseRepositoryProvider(this, null, null))
    val tutorialsRepository: TutorialsRepository by lazy(TutorialsRepositoryProvider(this, null, null))

    fun httpClientSettings(): HttpClientSettings = printerEngineProvider.httpClientSettings()

    // Use cases: files, webcam, app config, app
    private val loadFiles by lazy { LoadFilesUseCase(fileListRepository) }
    private val loadFileReferences by lazy { LoadFileReferencesUseCase(fileListRepository) }
    private val moveFile by lazy { MoveFileUseCase(printerEngineProvider) }
    private val deleteFile by lazy { DeleteFileUseCase(printerEngineProvider) }
    private val createFolder by lazy { CreateFolderUseCase(printerEngineProvider) }
    private val downloadFile by lazy { DownloadFileUseCase(printerEngineProvider, get()) }
    private val uploadFile by lazy { UploadFileUseCase(printerEngineProvider, get()) }
    private val genericDownload by lazy { GenericDownloadUseCase(printerEngineProvider) }
    private val getWebcamSettings by lazy { GetWebcamSettingsUseCase(printerEngineProvider) }
    private val applyWebcamTransformations by lazy { ApplyWebcamTransformationsUseCase() }
    private val getWebcamSnapshot by lazy { GetWebcamSnapshotUseCase(printerEngineProvider, getWebcamSettings, applyWebcamTransformations) }
    private val exportAppConfig by lazy { ExportAppConfigUseCase(preferences, printerConfigRepository) }
    private val uploadAppConfigTransfer by lazy { UploadAppConfigTransferUseCase() }
    private val downloadAppConfigTransfer by lazy { DownloadAppConfigTransferUseCase() }
    private val importAppConfig by lazy { ImportAppConfigUseCase(preferences, printerConfigRepository) }
    private val getAppLanguage by lazy { GetAppLanguageUseCase(preferences) }
    private val setAppLanguage by lazy { SetAppLanguageUseCase(preferences) }
    private val createBugReport by lazy { CreateBugReportUseCase() }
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
