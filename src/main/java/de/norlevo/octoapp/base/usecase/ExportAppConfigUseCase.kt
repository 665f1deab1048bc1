/*
 * Builds a settings backup by copying the current app preferences and the raw printer
 * configurations into one PreferencesExport, serializing it to JSON with the shared settingsJson
 * instance and compressing the UTF-8 bytes with ZipUtils. The use case takes no input (Unit) and
 * does everything in one doExecute pass: snapshot, encode, compress. It returns the compressed
 * bytes together with the printer labels, so a caller can show which printers the export covers
 * without decoding it.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.PreferencesExport
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.engine.bambu.utils.ZipUtils
import de.norlevo.octoapp.sharedcommon.io.settingsJson

/**
 * Holds no state of its own; each execution reads preferences and the repository afresh, so two
 * runs can produce different exports if settings change in between.
 */
class ExportAppConfigUseCase(
    private val preferences: OctoPreferences,
    private val printerConfigRepository: PrinterConfigurationRepository
) : UseCase<Unit, ExportAppConfigUseCase.Result>() {


    /**
     * Each preference is read once, at the moment the object is built. Collection-valued settings
     * such as automaticLights are copied into lists with toList(), and appTheme is stored by its
     * name string rather than as the value itself.
     */
    override suspend fun doExecute(param: Unit, logger: Logger): Result {
        // Build export object
        val export = PreferencesExport(
            isAnalyticsEnabled = preferences.isAnalyticsEnabled,
            isCrashReportingEnabled = preferences.isCrashReportingEnabled,
            isKeepScreenOnDuringPrint = preferences.isKeepScreenOnDuringPrint,
            isAutoConnectPrinter = preferences.isAutoConnectPrinter,
            isLivePrintNotificationsEnabled = preferences.isLivePrintNotificationsEnabled,
            appTheme = preferences.appTheme.name,
            appLanguage = preferences.appLanguage,
            allowAppRotation = preferences.allowAppRotation,
            swipeConfirmations = preferences.swipeConfirmations,
            allowNotificationBatterySaver = preferences.allowNotificationBatterySaver,
            automaticLights = preferences.automaticLights.toList(),
            confirmPowerOffDevices = preferences.confirmPowerOffDevices.toList(),
            automaticLightsForWidgetRefresh = preferences.automaticLightsForWidgetRefresh,
            isShowWebcamResolution = preferences.isShowWebcamResolution,
            isShowWebcamName = preferences.isShowWebcamName,
            isOverrideRotationLockForWebcam = preferences.isOverrideRotationLockForWebcam,
            webcamAspectRatioSource = preferences.webcamAspectRatioSource,
            suppressM115Request = preferences.suppressM115Request,
            allowTerminalDuringPrint = preferences.allowTerminalDuringPrint,
            suppressRemoteMessageInitialization = preferences.suppressRemoteMessageInitialization,
            notifyPrinterBeep = preferences.notifyPrinterBeep,
            notifyForLayers = preferences.notifyForLayers,
            notifyForUserInteraction = preferences.notifyForUserInteraction,
            compactLayout = preferences.compactLayout,
            emergencyStopInBottomBar = preferences.emergencyStopInBottomBar,
            askForTimelapseBeforePrinting = preferences.askForTimelapseBeforePrinting,
            leftHandMode = preferences.leftHandMode,
            moveDuringPrint = preferences.moveDuringPrint,
            gcodePreviewSettings = preferences.gcodePreviewSettings,
            fileManagerSettings = preferences.fileManagerSettings,
            controlCenterSettings = preferences.controlCenterSettings,
            progressWidgetSettings = preferences.progressWidgetSettings,
            webcamFullscreenProgressWidgetSettings = preferences.webcamFullscreenProgressWidgetSettings,
            mediaCacheSize = preferences.mediaCacheSize,
            gcodeCacheSize = preferences.gcodeCacheSize,
            httpCacheSize = preferences.httpCacheSize,
            dataSaverWebcamInterval = preferences.dataSaverWebcamInterval,
            dataSaverUseOnMobileNetworkOnly = preferences.dataSaverUseOnMobileNetworkOnly,
            showActiveInstanceInStatusBar = preferences.showActiveInstanceInStatusBar,
            websocketTransportAllowed = preferences.websocketTransportAllowed,
            websocketWatchdogEnabled = preferences.websocketWatchdogEnabled,
            activePluginIntegrations = preferences.activePluginIntegrations,
            longTimeouts = preferences.longTimeouts,
            showAllMaterialProperties = preferences.showAllMaterialProperties,
            gcodeHiddenIos = preferences.gcodeHiddenIos,
            asyncGcodeRender = preferences.asyncGcodeRender,
            detectLayersFromSlicer = preferences.detectLayersFromSlicer,
            notificationsLayout = preferences.notificationsLayout,
            mDnsSystem = preferences.mDnsSystem,
            enforceIPv4 = preferences.enforceIPv4,
            debugNetworkLogging = preferences.debugNetworkLogging,
            printerConfigs = printerConfigRepository.exportRaw()
        )

        // Labels come from a separate getAll() call rather than from the exportRaw() data, keeping
        // getAll's order and any duplicate labels as they are.
        val instanceNames = printerConfigRepository.getAll().map { it.label }

        // Convert to JSON
        val json = settingsJson.encodeToString(PreferencesExport.serializer(), export)

        // String.length counts UTF-16 characters, not encoded bytes. For example, "é" has length 1
        // but becomes 2 bytes after encodeToByteArray, so for non-ASCII settings this figure is
        // below the size that is actually compressed.
        logger.i("Exporting ${json.length} bytes of JSON")

        // Compress
        val compressed = ZipUtils.compress(json.encodeToByteArray())
        // This is the size of the buffer returned to the caller; comparing it with the previous
        // log line shows the compression ratio.
        logger.i("Compressed to ${compressed.size} bytes")

        return Result(
            bytes = compressed,
            printerNames = instanceNames,
        )
    }

    /**
     * A plain class rather than a data class, so equals and hashCode use identity, and the byte
     * array is not copied.
     */
    class Result(
        val bytes: ByteArray,
        val printerNames: List<String>,
    )
}
