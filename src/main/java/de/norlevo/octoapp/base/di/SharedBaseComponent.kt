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
import de.norlevo.octoapp.sharedcommon.di.BaseComponent
import de.norlevo.octoapp.sharedcommon.di.BaseModule
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider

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

    // Use cases: network, sign-in, remote access
    fun testPrinterNetworkStackUseCase() = TestPrinterNetworkStackUseCase(printerEngineProvider)
    fun discoverOctoPrintUseCase() = getKoin().get<Platform>().context.let { DiscoverOctoPrintUseCase(AndroidNetworkServiceDiscovery(it, AndroidDnsSd(it))) }
    fun requestApiAccessUseCase() = RequestApiAccessUseCase(printerEngineProvider)
    fun updateInstanceCapabilitiesUseCase() = UpdateInstanceCapabilitiesUseCase(printerConfigRepository, printerEngineProvider)
    fun testWebcamNetworkStackUseCase() = TestWebcamNetworkStackUseCase(printerEngineProvider)
    fun getActiveHttpUrlUseCase() = GetActiveHttpUrlUseCase(printerEngineProvider)
    fun openOctoPrintWebUseCase() = OpenOctoprintWebUseCase(getActiveHttpUrlUseCase(), cachedDns, getKoin().get<Platform>().context)
    fun registerWithCompanionPluginUseCase() = RegisterWithCompanionPluginUseCase(printerConfigRepository, printerEngineProvider, getKoin().get())
    fun setAlternativeWebUrlUseCase() = SetAlternativeWebUrlUseCase(printerConfigRepository)
    fun updateNgrokTunnelUseCase() = UpdateNgrokTunnelUseCase(printerConfigRepository, setAlternativeWebUrlUseCase())
    fun getRemoteServiceConnectUrlUseCase() = GetRemoteServiceConnectUrlUseCase(getKoin().get())
    fun handleOctoEverywhereAppPortalSuccessUseCase() = HandleOctoEverywhereAppPortalSuccessUseCase(printerConfigRepository)
    fun handleObicoAppPortalSuccessUseCase() = HandleObicoAppPortalSuccessUseCase(setAlternativeWebUrlUseCase())
    fun generateOctoEverywhereLiveLinkUseCase() = GenerateOctoEverywhereLiveLinkUseCase(printerConfigRepository)
}
