/*
 * Lets the user view and edit the timelapse post-roll seconds for one instance. The shown value
 * and detail text come from the repository's state flow. The item appears only when the system
 * reports timelapse config changes, and is disabled while the timelapse type is Off. Numeric input
 * is written back through the repository's config update.
 */
package de.norlevo.octoapp.menu.main.octoprint

import de.norlevo.octoapp.base.data.repository.TimelapseRepository
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class TimelapsePostRollMenuItem(
    private val repo: TimelapseRepository,
    private val instanceId: String,
    private val currentType: TimelapseConfig.Type,
) : InputMenuItem {
    override val canBePinned = false
    override val itemId = "timelapse_post_roll"
    override var groupId = ""
    override val icon: MenuIcon = MenuIcon.PostRoll
    override val title: String = getString("timelapse_config___post_roll")
    override val style = MenuItemStyle.OctoPrint
    override val keyboardType = InputMenuItem.KeyboardType.Numbers
    override val inputHint = title
    /**
     * mapNotNull drops any emission where the state, config or postRoll is null, so the field
     * never shows an empty value.
     */
    override val currentValue: Flow<String> = repo.getState(instanceId).mapNotNull { it?.config?.postRoll?.toString() }
    /**
     * Formats the seconds into the detail text, e.g. a postRoll of 5 becomes getString("x_secs",
     * 5).
     */
    override val rightDetail: Flow<String> = repo.getState(instanceId).mapNotNull { getString("x_secs", it?.config?.postRoll ?: return@mapNotNull null) }
    override val order = 266

    override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) =
        systemInfo.capabilities.contains(SystemInfo.Capability.TimelapseConfigChange)

    override suspend fun isEnabled(context: MenuContext, systemInfo: SystemInfo): Boolean {
        // currentType is fixed at construction, so this does not follow later type changes.
        return currentType != TimelapseConfig.Type.Off
    }

    override suspend fun onValidateInput(input: String, inputAsNumber: Float?): String? = validateInput(inputAsNumber)

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        // toInt truncates, so an input of 2.7 is stored as 2; a non-numeric input throws instead
        // of writing a value.
        repo.updateConfig(instanceId) { it.copy(postRoll = inputAsNumber?.toInt() ?: throw IllegalArgumentException("Number required")) }
    }
}
