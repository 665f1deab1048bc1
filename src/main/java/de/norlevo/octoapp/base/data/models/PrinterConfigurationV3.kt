package de.norlevo.octoapp.base.data.models

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import io.ktor.http.Url
import kotlinx.serialization.Serializable

/**
 * A saved printer: where it is and how to reach it, plus what was learned from it (settings,
 * system info, profile, macros) and what the app keeps about it ([appSettings]).
 */
@Serializable
data class PrinterConfigurationV3(
    val id: String,
    val webUrl: Url,
    val apiKey: String,
    val type: BackendType = BackendType.OctoPrint,
    val extraHeaders: Map<String, String> = emptyMap(),
    val alternativeWebUrl: Url? = null,
    val alternativeWebUrlPlugin: String? = null,
    val octoEverywhereConnection: OctoEverywhereConnection? = null,
    val remoteConnectionFailure: RemoteConnectionFailure? = null,
    val settings: Settings? = null,
    val systemInfo: SystemInfo? = null,
    val activeProfile: PrinterProfile? = null,
    val macros: List<Macro>? = null,
    val appSettings: AppSettings? = null,
    val lastUsed: Long = 0,
) : Comparable<PrinterConfigurationV3> {

    companion object {
        const val CompanionPlugin = "octoapp"
        private const val CompanionPluginMinVersion = "2.0.0"
    }

    /**
     * The name chosen in the app, else the one the printer reports, else the host.
     */
    val label: String
        get() = appSettings?.printerNameOverride ?: settings?.appearance?.name ?: webUrl.host

    val supportsStyledTerminal: Boolean
        get() = systemInfo?.capabilities?.contains(SystemInfo.Capability.PrettyTerminal) == true

    /**
     * Whether the printer reported [plugin], at [minVersion] or later when given. Only the
     * companion plugin reports a version.
     */
    fun hasPlugin(plugin: String, minVersion: String? = null): Boolean {
        val version = if (plugin == CompanionPlugin) {
            settings?.plugins?.octoAppCompanion?.takeIf { it.installed == true }?.let { it.version.orEmpty() }
        } else {
            settings?.internalExtras?.takeIf { plugin in it }?.let { "" }
        }
        return version != null && (minVersion == null || compareVersions(version, minVersion) >= 0)
    }

    fun hasCompanionPlugin() = companionPluginStatus() != CompanionPluginStatus.NotInstalled

    fun companionPluginStatus() = when {
        !hasPlugin(CompanionPlugin) -> CompanionPluginStatus.NotInstalled
        !hasPlugin(CompanionPlugin, CompanionPluginMinVersion) -> CompanionPluginStatus.Outdated
        else -> CompanionPluginStatus.Installed
    }

    /**
     * The order of the printers' lists, as the control center settings choose: by name, or the
     * printer used last first.
     */
    override fun compareTo(other: PrinterConfigurationV3) = when (SharedBaseInjector.get().preferences.controlCenterSettings.sortBy) {
        ControlCenterSettings.SortBy.Label -> 0
        ControlCenterSettings.SortBy.LastUsed -> other.lastUsed.compareTo(lastUsed)
    }.takeIf { it != 0 } ?: compareValuesBy(this, other, { it.label.lowercase() }, { it.id })

    // "1.10" is after "1.9"; missing parts count as 0
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    enum class CompanionPluginStatus {
        NotInstalled, Outdated, Installed
    }

    @Serializable
    data class OctoEverywhereConnection(
        val apiToken: String,
    )

    @Serializable
    data class RemoteConnectionFailure(
        val remoteServiceName: String,
        val message: String? = null,
        val dateMillis: Long,
    )
}

/**
 * The colours the printer's web interface uses, else the app's primary colour.
 */
fun PrinterConfigurationV3.getColors() = settings?.appearance?.color ?: HexColor("#1E6FB8").let {
    Settings.Appearance.Colors(primary = Settings.Appearance.ColorScheme(it, it), normal = Settings.Appearance.ColorScheme(it, it))
}
