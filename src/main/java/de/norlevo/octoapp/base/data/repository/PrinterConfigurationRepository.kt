package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.AppSettings
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The saved printers, by id, and which of them is active. The active one is the printer whose id
 * is stored as the active instance id; an id without a saved printer means none is active.
 */
class PrinterConfigurationRepository(
    settingsStore: SettingsStore,
    private val sensitiveDataMask: SensitiveDataMask,
    private val preferences: OctoPreferences,
) {

    private val tag = "PrinterConfigurationRepository"
    private val key = "configurations"
    private val serializer = MapSerializer(String.serializer(), PrinterConfigurationV3.serializer())
    private val store = settingsStore.forNameSpace("printer-configurations")
    private val configs = MutableStateFlow(load())
    private val activeId = MutableStateFlow(preferences.activeInstanceId)

    private fun load(): Map<String, PrinterConfigurationV3> = decode(store.getStringOrNull(key)).also { loaded ->
        loaded.values.forEach { register(it) }
    }

    private fun decode(raw: String?) = raw?.let {
        try {
            settingsJson.decodeFromString(serializer, it)
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Failed to read printer configurations", throwable = e)
            null
        }
    } ?: emptyMap()

    private fun register(config: PrinterConfigurationV3) {
        sensitiveDataMask.registerApiKey(config.apiKey)
        sensitiveDataMask.registerWebUrl(config.webUrl)
        sensitiveDataMask.registerWebUrl(config.alternativeWebUrl)
        config.extraHeaders.values.forEach { sensitiveDataMask.registerApiKey(it, "header_value") }
    }

    private fun modify(block: (Map<String, PrinterConfigurationV3>) -> Map<String, PrinterConfigurationV3>) = configs.update { current ->
        block(current).also { store.putString(key, settingsJson.encodeToString(serializer, it)) }
    }

    operator fun get(id: String): PrinterConfigurationV3? = configs.value[id]

    fun getAll(): List<PrinterConfigurationV3> = configs.value.values.toList()

    fun getActiveInstanceSnapshot(): PrinterConfigurationV3? = activeId.value?.let { configs.value[it] }

    fun allInstanceInformationFlow(): Flow<Map<String, PrinterConfigurationV3>> = configs.asStateFlow()

    /**
     * The printer with [instanceId], or the active one for null; null while there is none.
     */
    fun instanceInformationFlow(instanceId: String? = null): Flow<PrinterConfigurationV3?> =
        combine(configs, activeId) { all, active -> all[instanceId ?: active] }.distinctUntilChanged()

    /**
     * Saves [config] and makes it the active printer. [trigger] names what caused it, for the log.
     */
    fun setActive(config: PrinterConfigurationV3, trigger: String) {
        Napier.i(tag = tag, message = "Setting ${config.id} active ($trigger)")
        register(config)
        modify { it + (config.id to config) }
        preferences.activeInstanceId = config.id
        activeId.value = config.id
    }

    /**
     * Replaces the saved printer [id] by what [block] makes of it. Nothing happens when [id] is
     * not saved.
     */
    fun update(id: String, block: (PrinterConfigurationV3) -> PrinterConfigurationV3) = modify { all ->
        all[id]?.let { all + (id to block(it).also(::register)) } ?: all
    }

    fun updateAppSettings(id: String, block: (AppSettings) -> AppSettings) = update(id) {
        it.copy(appSettings = block(it.appSettings ?: AppSettings()))
    }

    /**
     * Removes the printer [id]; when it was the active one, none is active afterwards.
     */
    fun remove(id: String) {
        Napier.i(tag = tag, message = "Removing $id")
        modify { it - id }
        if (activeId.value == id) {
            preferences.activeInstanceId = null
            activeId.value = null
        }
    }

    /**
     * All saved printers as JSON, as [importRaw] reads it.
     */
    fun exportRaw(): String = settingsJson.encodeToString(serializer, configs.value)

    /**
     * Saves the printers of an [exportRaw] text, replacing saved ones with the same id.
     */
    fun importRaw(raw: String?) {
        val imported = decode(raw)
        Napier.i(tag = tag, message = "Importing ${imported.size} printers")
        imported.values.forEach(::register)
        modify { it + imported }
    }
}
