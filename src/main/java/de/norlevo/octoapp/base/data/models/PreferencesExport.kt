/*
 * Gathers settings values into one record that kotlinx.serialization can encode and decode as a
 * whole. Scalar flags, sizes and names sit at the top level, while G-code preview, file manager,
 * control center and both progress widget settings are nested objects with their own serializers.
 */
package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesExport(
    val version: Int = 1,
    val isAnalyticsEnabled: Boolean,
    val isCrashReportingEnabled: Boolean,
    val isKeepScreenOnDuringPrint: Boolean,
    val isAutoConnectPrinter: Boolean,
    val isLivePrintNotificationsEnabled: Boolean,
    val appTheme: String,
    val appLanguage: String? = null,
    val allowAppRotation: Boolean,
    val swipeConfirmations: Boolean,
    val allowNotificationBatterySaver: Boolean,
    val automaticLights: List<String>,
    val confirmPowerOffDevices: List<String>,
    val automaticLightsForWidgetRefresh: Boolean,
    val isShowWebcamResolution: Boolean,
    val isShowWebcamName: Boolean,
    val isOverrideRotationLockForWebcam: Boolean,
    val webcamAspectRatioSource: String,
    val suppressM115Request: Boolean,
    val allowTerminalDuringPrint: Boolean,
    val suppressRemoteMessageInitialization: Boolean,
    val notifyPrinterBeep: Boolean,
    val notifyForLayers: List<Int>,
    val notifyForUserInteraction: Boolean,
    val compactLayout: Boolean,
    val emergencyStopInBottomBar: Boolean,
    val askForTimelapseBeforePrinting: Boolean,
    val leftHandMode: Boolean,
    val moveDuringPrint: Boolean,
    val gcodePreviewSettings: GcodePreviewSettings,
    val fileManagerSettings: FileManagerSettings,
    val controlCenterSettings: ControlCenterSettings,
    val progressWidgetSettings: ProgressWidgetSettings,
    val webcamFullscreenProgressWidgetSettings: ProgressWidgetSettings,
    val mediaCacheSize: Long,
    val gcodeCacheSize: Long,
    val httpCacheSize: Long,
    val dataSaverWebcamInterval: Long,
    val dataSaverUseOnMobileNetworkOnly: Boolean,
    val showActiveInstanceInStatusBar: Boolean,
    val websocketTransportAllowed: Boolean,
    val websocketWatchdogEnabled: Boolean,
    val activePluginIntegrations: Boolean,
    val longTimeouts: Boolean,
    val showAllMaterialProperties: Boolean,
    val gcodeHiddenIos: Boolean,
    val asyncGcodeRender: Boolean,
    val detectLayersFromSlicer: Boolean,
    val notificationsLayout: String,
    val mDnsSystem: String? = null,
    val enforceIPv4: Boolean,
    val debugNetworkLogging: Boolean,
    val printerConfigs: String? = null,
)
