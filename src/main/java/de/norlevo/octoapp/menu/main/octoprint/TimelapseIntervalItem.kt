/*
 * Offers a numeric menu input for one instance's timelapse interval, visible only when the type
 * given at construction is Timed. The shown value and the right-hand detail both read the interval
 * from the repository's state flow, and a submitted number is written back through updateConfig.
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
import kotlinx.coroutines.flow.mapNotNull

class TimelapseIntervalItem(
    private val repo: TimelapseRepository,
    private val instanceId: String,
    private val currentType: TimelapseConfig.Type
) : InputMenuItem {
    /**
     * Visibility depends only on the constructor's currentType, not on the repository state.
     */
    override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) =
        currentType == TimelapseConfig.Type.Timed

    override val canBePinned = false
    override val itemId = "timelapse_interval"
    override var groupId = ""
    override val order = 263
    override val style = MenuItemStyle.OctoPrint
    override val icon = MenuIcon.TimeInterval
    override val keyboardType = InputMenuItem.KeyboardType.Numbers
    override val title = getString("timelapse_config___interval")
    override val inputHint: String = title
    /**
     * mapNotNull skips emissions where the state, config or interval is null, so nothing is shown
     * until an interval exists.
     */
    override val currentValue = repo.getState(instanceId).mapNotNull { it?.config?.interval?.toString() }
    override val rightDetail = repo.getState(instanceId).mapNotNull { status ->
        status?.config?.interval?.let { getString("x_secs", it) }
    }
    /**
     * Only the parsed number and false reach validateInput; the raw text is ignored.
     */
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = validateInput(inputAsNumber, false)

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        // A value of 12.7 is truncated to an interval of 12; a null number throws inside the
        // update lambda.
        repo.updateConfig(instanceId) { it.copy(interval = inputAsNumber?.toInt() ?: throw IllegalArgumentException("Number required")) }
    }
}
