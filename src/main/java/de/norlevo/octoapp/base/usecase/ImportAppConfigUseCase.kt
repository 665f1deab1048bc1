/*
 * Decompresses the byte array, decodes the JSON with settingsJson into a PreferencesExport, then
 * writes each exported field onto the matching preference one after another. Any included printer
 * configurations are handed to the repository last. Nothing is cleared first, so preferences not
 * assigned below keep their current values.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.AppTheme
import de.norlevo.octoapp.base.data.models.PreferencesExport
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.engine.bambu.utils.ZipUtils
import de.norlevo.octoapp.sharedcommon.io.settingsJson

/**
 * Reads the compressed export of [ExportAppConfigUseCase] back into the preferences and the
 * printer repository.
 */
class ImportAppConfigUseCase(
    private val preferences: OctoPreferences,
    private val printerConfigRepository: PrinterConfigurationRepository
) : UseCase<ByteArray, Unit>() {

    /**
     * The input must be the compressed export. If decompression or decoding throws, it does so
     * before any preference is written, so an unreadable file leaves the settings as they were.
     */
    override suspend fun doExecute(param: ByteArray, logger: Logger) {
        val json = ZipUtils.decompress(param).decodeToString()
        val export = settingsJson.decodeFromString(PreferencesExport.serializer(), json)
        // The version is only logged; none of the field mapping below depends on it.
        logger.i("Importing export version ${export.version}")
        // The assignments run in order with no rollback, so an exception partway through leaves
        // the earlier preferences already changed.
        preferences.isAnalyticsEnabled = export.isAnalyticsEnabled
        preferences.isCrashReportingEnabled = export.isCrashReportingEnabled
        preferences.isKeepScreenOnDuringPrint = export.isKeepScreenOnDuringPrint
        preferences.isAutoConnectPrinter = export.isAutoConnectPrinter
        preferences.isLivePrintNotificationsEnabled = export.isLivePrintNotificationsEnabled
        // The theme travels as its enum name. A name matching no entry falls back to AUTO instead
        // of failing the import: "DARK" matches only if an entry named DARK exists.
        preferences.appTheme = AppTheme.entries.firstOrNull { it.name == export.appTheme } ?: AppTheme.AUTO
        preferences.appLanguage = export.appLanguage
        preferences.allowAppRotation = export.allowAppRotation
        preferences.swipeConfirmations = export.swipeConfirmations
        preferences.allowNotificationBatterySaver = export.allowNotificationBatterySaver
        // The exported collections become sets here, so duplicate device ids collapse to one.
        preferences.automaticLights = export.automaticLights.toSet()
        preferences.confirmPowerOffDevices = export.confirmPowerOffDevices.toSet()
        preferences.automaticLightsForWidgetRefresh = export.automaticLightsForWidgetRefresh
        preferences.isShowWebcamResolution = export.isShowWebcamResolution
        preferences.isShowWebcamName = export.isShowWebcamName
        preferences.isOverrideRotationLockForWebcam = export.isOverrideRotationLockForWebcam
        preferences.webcamAspectRatioSource = export.webcamAspectRatioSource
        preferences.suppressM115Request = export.suppressM115Request
        preferences.allowTerminalDuringPrint = export.allowTerminalDuringPrint
        preferences.suppressRemoteMessageInitialization = export.suppressRemoteMessageInitialization
        preferences.notifyPrinterBeep = export.notifyPrinterBeep
        preferences.notifyForLayers = export.notifyForLayers
        preferences.notifyForUserInteraction = export.notifyForUserInteraction
        preferences.compactLayout = export.compactLayout
        preferences.emergencyStopInBottomBar = export.emergencyStopInBottomBar
        preferences.askForTimelapseBeforePrinting = export.askForTimelapseBeforePrinting
        preferences.leftHandMode = export.leftHandMode
        preferences.moveDuringPrint = export.moveDuringPrint
        // Settings objects are assigned exactly as decoded, with no merging into the current
        // values.
        preferences.gcodePreviewSettings = export.gcodePreviewSettings
        preferences.fileManagerSettings = export.fileManagerSettings
        preferences.controlCenterSettings = export.controlCenterSettings
        preferences.progressWidgetSettings = export.progressWidgetSettings
        preferences.webcamFullscreenProgressWidgetSettings = export.webcamFullscreenProgressWidgetSettings
        // Cache sizes are copied without any range check at this point.
        preferences.mediaCacheSize = export.mediaCacheSize
        preferences.gcodeCacheSize = export.gcodeCacheSize
        preferences.httpCacheSize = export.httpCacheSize
        preferences.dataSaverWebcamInterval = export.dataSaverWebcamInterval
        preferences.dataSaverUseOnMobileNetworkOnly = export.dataSaverUseOnMobileNetworkOnly
        preferences.showActiveInstanceInStatusBar = export.showActiveInstanceInStatusBar
        preferences.websocketTransportAllowed = export.websocketTransportAllowed
        preferences.websocketWatchdogEnabled = export.websocketWatchdogEnabled
        preferences.activePluginIntegrations = export.activePluginIntegrations
        preferences.longTimeouts = export.longTimeouts
        preferences.showAllMaterialProperties = export.showAllMaterialProperties
        preferences.gcodeHiddenIos = export.gcodeHiddenIos
        preferences.asyncGcodeRender = export.asyncGcodeRender
        preferences.detectLayersFromSlicer = export.detectLayersFromSlicer
        preferences.notificationsLayout = export.notificationsLayout
        preferences.mDnsSystem = export.mDnsSystem
        preferences.enforceIPv4 = export.enforceIPv4
        preferences.debugNetworkLogging = export.debugNetworkLogging
        // Printer configurations are optional in the export. When they are null, the repository is
        // not touched and existing printers stay as they are. Otherwise the raw data goes to
        // importRaw, after every preference has been set.
        export.printerConfigs?.let { printerConfigRepository.importRaw(it) }
    }
}
