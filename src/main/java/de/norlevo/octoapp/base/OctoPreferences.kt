/*
 * Wraps a multiplatform Settings store in typed delegated properties. Each var is built by a small
 * factory that fixes its key, its default and how the value is read and written. Every read goes
 * to the store, so this class keeps no copy that could go stale. Every write through a delegate
 * bumps updateCounter, and updatedFlow maps that counter to this object so observers read the
 * values again. Writes made to settings directly bypass the counter and emit nothing.
 */
package de.norlevo.octoapp.base

import com.russhwolf.settings.Settings
import de.norlevo.octoapp.base.data.models.AppTheme
import de.norlevo.octoapp.base.data.models.ControlCenterSettings
import de.norlevo.octoapp.base.data.models.FileManagerSettings
import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import de.norlevo.octoapp.base.models.ReviewFlowConditions
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.time.Instant

/**
 * The app's settings, kept in the "settings" namespace. The keys that existed before are the ones
 * [de.norlevo.octoapp.base.migrations.OctoPreferencesMigration] moves here; string sets are stored
 * as one string joined with [SetSeparator].
 */
class OctoPreferences(val settings: Settings) {

    companion object {
        /**
         * Joins the elements of a stringSet. For example, {"a","b"} is stored as
         * "a%%%barreir%%%b". An element that contains this separator would be split apart on
         * reading.
         */
        const val SetSeparator = "%%%barreir%%%"
        /**
         * One MiB, used for the cache-size defaults: 100 * MB = 104857600 bytes.
         */
        private const val MB = 1024L * 1024L
    }

    private val tag = "OctoPreferences"
    /**
     * Its value means nothing beyond changing. StateFlow drops equal values, so each write must
     * produce a new number to emit.
     */
    private val updateCounter = MutableStateFlow(0)

    /**
     * These preferences now and after each change made through them.
     */
    val updatedFlow: Flow<OctoPreferences> = updateCounter.map { this }

    var isAnalyticsEnabled by boolean("analytics_enabled", true)
    var isCrashReportingEnabled by boolean("crash_reporting_enabled", true)
    var isKeepScreenOnDuringPrint by boolean("keep_screen_on", true)
    var isAutoConnectPrinter by boolean("auto_connect_printer", true)
    var isLivePrintNotificationsEnabled by boolean("print_notification_enabled", true)
    /**
     * Stored by enum name. Reading matches names case-insensitively and falls back to AUTO for a
     * missing or unknown value; for example, a stored "auto" gives AUTO.
     */
    var appTheme by keyed("app_theme", { k ->
        settings.getStringOrNull(k)?.let { v -> AppTheme.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } } ?: AppTheme.AUTO
    }) { k, v -> settings.putString(k, v.name) }
    /**
     * Null means the key is absent, and setting null removes the key.
     */
    var appLanguage by nullableString("app_language")
    var allowAppRotation by boolean("allow_app_rotation", false)
    var swipeConfirmations by boolean("swipe_confirmations", true)
    var allowNotificationBatterySaver by boolean("allow_notification_battery_saver", true)
    var activeInstanceId by nullableString("active_instance_id")
    /**
     * Reads an empty set when the key is missing or holds an empty string.
     */
    var automaticLights by stringSet("auto_lights")
    var confirmPowerOffDevices by stringSet("confirm_power_off_devices")
    var automaticLightsForWidgetRefresh by boolean("auto_lights_for_widget_refresh", false)
    var isShowWebcamResolution by boolean("show_webcam_resolution", true)
    var isShowWebcamName by boolean("show_webcam_name", true)
    var isOverrideRotationLockForWebcam by boolean("override_rotation_lock_for_webcam", false)
    var webcamAspectRatioSource by string("webcam_aspect_ratio_source", "native")
    var suppressM115Request by boolean("suppress_m115_request", false)
    /**
     * An unset instant reads as the Unix epoch (0 ms), which lies before any real time, so "not
     * before" checks pass at once.
     */
    var tutorialsSeenAt by instant("tutorials_seen_at")
    var allowTerminalDuringPrint by boolean("allow_terminal_during_print", false)
    var suppressRemoteMessageInitialization by boolean("suppress_remote_notification_init", false)
    var debugNetworkLogging by boolean("debug_network_logging", false)
    var enforceIPv4 by boolean("enforce_ip_v4", false)
    var compactLayout by boolean("compact_layout", false)
    var gcodePreviewSettings by json("gcode_preview", GcodePreviewSettings(), GcodePreviewSettings.serializer())
    var fileManagerSettings by json("file_manager", FileManagerSettings, FileManagerSettings.serializer())
    var controlCenterSettings by json("control_center", ControlCenterSettings(), ControlCenterSettings.serializer())
    var progressWidgetSettings by json("progress_widget", ProgressWidgetSettings(), ProgressWidgetSettings.serializer())
    var webcamFullscreenProgressWidgetSettings by json("progress_widget_webcam_fullscreen", ProgressWidgetSettings(), ProgressWidgetSettings.serializer())
    var askForTimelapseBeforePrinting by boolean("ask_for_timelapse_before_printing", true)
    var leftHandMode by boolean("left_hand_mode", false)
    var mediaCacheSize by long("media_cache_size", 100 * MB)
    var gcodeCacheSize by long("gcode_cache_size", 100 * MB)
    var httpCacheSize by long("http_cache_size", 50 * MB)
    var notifyPrinterBeep by boolean("notify_printer_beep", true)
    var dataSaverWebcamInterval by long("data_saver_webcam_interval", 5_000)
    var dataSaverUseOnMobileNetworkOnly by boolean("data_saver_mobile_only", true)
    var askNotificationPermissionNotBefore by instant("ask_notification_permission_not_before_2")
    var showActiveInstanceInStatusBar by boolean("show_active_instance_in_status_bar", true)
    /**
     * Kept as a JSON array string. For example, layers 10 and 20 are stored as "[10,20]".
     */
    var notifyForLayers by json("notify_for_layers", emptyList(), ListSerializer(Int.serializer()))
    var notifyForUserInteraction by boolean("notify_for_user_interaction", true)
    var emergencyStopInBottomBar by boolean("emergency_stop_in_bottom_bar", false)
    var moveDuringPrint by boolean("move_during_print", false)
    var websocketTransportAllowed by boolean("websocket_transport_allowed", true)
    var websocketWatchdogEnabled by boolean("websocket_watchdog_enabled", true)
    var activePluginIntegrations by boolean("active_plugin_integrations", true)
    var longTimeouts by boolean("long_timeouts", false)
    var showAllMaterialProperties by boolean("show_all_material_properties", false)
    var gcodeHiddenIos by boolean("gcode_hidden_ios", false)
    var asyncGcodeRender by boolean("async_gcode_render", true)
    var detectLayersFromSlicer by boolean("detect_layers_from_slicer", true)
    var notificationsLayout by string("notifications_layout", "snapshot_progress")
    var mDnsSystem by nullableString("mdns_system")
    var askCompanionInstallNotBefore by instant("ask_companion_install_not_before")
    var hiddenAnnouncements by stringSet("hidden_announcements")
    var didReceiveTransfer by boolean("did_receive_transfer", false)
    var reviewFlowConditions by json("review_flow_conditions", ReviewFlowConditions(), ReviewFlowConditions.serializer())

    /**
     * Called after every delegated write, so updatedFlow emits.
     */
    private fun changed() = updateCounter.update { it + 1 }

    /**
     * Every property factory below ends here. getValue reads the store each time, while setValue
     * writes and then calls changed, so storing an equal value still emits.
     */
    private fun <T> keyed(key: String, read: (String) -> T, write: (String, T) -> Unit) = object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = read(key)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            write(key, value)
            changed()
        }
    }

    /**
     * The boolean default applies only when the key is missing. settings::putBoolean already fits
     * write's (String, T) shape.
     */
    private fun boolean(key: String, default: Boolean) = keyed(key, { settings.getBoolean(it, default) }, settings::putBoolean)

    private fun string(key: String, default: String) = keyed(key, { settings.getString(it, default) }, settings::putString)

    /**
     * Reads return null for a missing key.
     */
    private fun nullableString(key: String) = keyed<String?>(key, { settings.getStringOrNull(it) }) { k, v ->
        if (v == null) settings.remove(k) else settings.putString(k, v)
    }

    // Values moved from the legacy preferences keep their type, which may be Int
    private fun readLong(key: String, default: Long) = try {
        // If the key holds an Int, the store throws ClassCastException here, and the value is read
        // as an Int and widened; for example, a stored Int 5000 gives 5000L.
        settings.getLong(key, default)
    } catch (e: ClassCastException) {
        // The key exists on this path, so the truncated default is not what gets returned.
        settings.getInt(key, default.toInt()).toLong()
    }

    private fun long(key: String, default: Long) = keyed(key, { readLong(it, default) }, settings::putLong)

    /**
     * Stored as epoch milliseconds and read through readLong, so a value stored as an Int also
     * reads.
     */
    private fun instant(key: String) = keyed(key, { Instant.fromEpochMilliseconds(readLong(it, 0)) }) { k, v ->
        settings.putLong(k, v.toEpochMilliseconds())
    }

    /**
     * The empty string is checked first because splitting "" would give a set holding one empty
     * string. An empty set writes "", so it reads back as an empty set.
     */
    private fun stringSet(key: String) = keyed(key, { k ->
        settings.getStringOrNull(k)?.takeIf { it.isNotEmpty() }?.split(SetSeparator)?.toSet() ?: emptySet()
    }) { k, v -> settings.putString(k, v.joinToString(SetSeparator)) }

    /**
     * A stored value that fails to decode is logged and the default is returned. The bad string
     * stays in the store until the property is next written.
     */
    private fun <T> json(key: String, default: T, serializer: KSerializer<T>) = keyed(key, { k ->
        settings.getStringOrNull(k)?.let { string ->
            try {
                settingsJson.decodeFromString(serializer, string)
            } catch (e: Exception) {
                Napier.e(tag = tag, message = "Failed to read $k from $string", throwable = e)
                null
            }
        } ?: default
    }) { k, v -> settings.putString(k, settingsJson.encodeToString(serializer, v)) }
}
