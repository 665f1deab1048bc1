/*
 * Stores macro-to-group assignments and the list of group names in the "macro-groups" settings
 * namespace. The group list is one JSON string under the index key and falls back to the default
 * and hidden groups. It is returned sorted by an optional "#<n> " order prefix, then by label.
 * Each macro's group sits under its own prefixed key, and every setter bumps a counter so that
 * updateFlow emits.
 */
package de.norlevo.octoapp.base.data.repository

import com.russhwolf.settings.Settings
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class MacroGroupsRepository(settingsStore: SettingsStore) {

    private val tag = "MacroGroupsRepository"
    private val groupIndexKey = "index"
    private val macroKey = "macro:"
    private val defaults = listOf(GroupDefault, GroupHidden)
    private val separator = "^"
    private val settings: Settings = settingsStore.forNameSpace("macro-groups")
    private val comparator = compareBy<String> { it != GroupDefault }.thenBy { it }
    private val mutableUpdatedFlow = MutableStateFlow(0)
    /**
     * A StateFlow emits only distinct values, so the ever-growing counter makes each write
     * visible; map drops the count itself.
     */
    val updateFlow: Flow<Unit> = mutableUpdatedFlow.asStateFlow().map { }

    companion object {
        const val GroupDefault = "__default"
        const val GroupHidden = "__hidden"
    }

    fun getGroups(): List<String> {
        val stored = settings.getStringOrNull(groupIndexKey)?.let { string ->
            try {
                settingsJson.decodeFromString<List<String>?>(string)
            } catch (e: Exception) {
                Napier.e("Failed to deserialize ${List::class.qualifiedName} from $string", e, tag = "Settings")
                null
            }
        }
        // Names without a prefix get Int.MAX_VALUE and sort last, so "#2 Tools" precedes "Misc";
        // equal orders fall back to the label text.
        return (stored ?: defaults)
            .sortedWith(compareBy<String> { it.splitToLabel().first }.thenBy { it.splitToLabel().second })
    }

    fun setGroups(groups: List<String>) {
        Napier.i("Settings groups: $groups", tag = tag)
        settings.putString(groupIndexKey, settingsJson.encodeToString(groups))
        mutableUpdatedFlow.update { it + 1 }
    }

    /**
     * Macros with no stored entry belong to GroupDefault.
     */
    fun getGroup(macroId: String) = settings.getString(macroKey + macroId, GroupDefault)

    fun setGroup(macroId: String, group: String) {
        Napier.i("Settings group: $macroId -> $group", tag = tag)
        settings.putString(macroKey + macroId, group)
        mutableUpdatedFlow.update { it + 1 }
    }

    /**
     * Returns (macroId, group) pairs and omits entries whose stored group is blank.
     */
    fun getAllMacros() = settings.keys
        .filter { it.startsWith(macroKey) }
        .map { key ->
            key.removePrefix(macroKey) to settings.getString(key, "")
        }.filterNot { it.second.isBlank() }

    fun isReservedGroup(group: String) = defaults.contains(group)

    /**
     * Reserved groups are swapped for localized text before the order prefix is split off.
     */
    fun getLabelFor(group: String) = (
            when (group) {
                GroupDefault -> getString("widget_gcode_send___group_default")
                GroupHidden -> getString("widget_gcode_send___group_hidden")
                else -> group
            }
            ).let { it.splitToLabel() }

    // Splits an optional "#<order> " prefix off the label, returning the order (Int.MAX_VALUE if absent) and the label
    private fun String.splitToLabel(): Pair<Int, String> {
        val regex = "(#-?\\d+ +)?(.+)".toRegex()
        val groups = regex.find(this)?.groupValues
        // For "#-3 Slow", group 1 is "#-3 ", which trims to -3, and the label is "Slow".
        return (groups?.getOrNull(1)?.trim('#', ' ')?.toIntOrNull() ?: Int.MAX_VALUE) to (groups?.getOrNull(2) ?: this)
    }
}
