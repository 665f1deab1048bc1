/*
 * Builds a per-printer settings menu that lists shortcut G-code commands first, then X, Y and Z
 * feedrate inputs and X, Y and Z direction-inversion toggles. The feedrate and inversion items
 * share two abstract bases. Each base reads the instance's app settings as a flow from the printer
 * configuration repository and writes edits back through updateAppSettings. The subclasses only
 * pick which AppSettings field to read and which to copy. Shortcut items pack their command and
 * label into a percent-escaped item id, so forItemId can rebuild the same item from that id alone.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.AppSettings
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.parcelize.Parcelize

@Parcelize
class MoveControlsSettingsMenu(
    private val instanceId: String,
    private val specialCommands: Map<String, String>,
) : SimpleMenu {

    override val id get() = "move_settings"
    override val title get() = getString("move_settings")
    override val subtitle get() = getString("move_settings_description")

    /**
     * Each map entry becomes a shortcut item, with the key used as the label and the value as the
     * command. These items come before the six fixed settings items, in the map's iteration order.
     */
    override suspend fun getMenuItems(): List<MenuItem> = specialCommands.map {
        SpecialCommandMenuItem(instanceId, it.value, it.key)
    } + listOf(
        XFeedrateMenuItem(instanceId),
        YFeedrateMenuItem(instanceId),
        ZFeedrateMenuItem(instanceId),
        XInvertedMenuItem(instanceId),
        YInvertedMenuItem(instanceId),
        ZInvertedMenuItem(instanceId),
    )

    private class XFeedrateMenuItem(instanceId: String) : FeedrateMenuItem(instanceId) {
        override val itemId = "x_feedrate"
        override val title = getString("move_controls___x_feedrate_mm_min")
        // When the instance or its settings are absent, the X feedrate shows 4000. The Y feedrate
        // uses the same default.
        override fun getFeedrate(settings: AppSettings?) = settings?.moveXFeedRate ?: 4000
        override fun setFeedratre(settings: AppSettings, feedrate: Int) = settings.copy(moveXFeedRate = feedrate)
    }

    private class YFeedrateMenuItem(instanceId: String) : FeedrateMenuItem(instanceId) {
        override val itemId = "y_feedrate"
        override val title = getString("move_controls___y_feedrate_mm_min")
        override fun getFeedrate(settings: AppSettings?) = settings?.moveYFeedRate ?: 4000
        override fun setFeedratre(settings: AppSettings, feedrate: Int) = settings.copy(moveYFeedRate = feedrate)
    }

    private class ZFeedrateMenuItem(instanceId: String) : FeedrateMenuItem(instanceId) {
        override val itemId = "z_feedrate"
        override val title = getString("move_controls___z_feedrate_mm_min")
        /**
         * Z falls back to a lower default of 1500, not the 4000 used for X and Y.
         */
        override fun getFeedrate(settings: AppSettings?) = settings?.moveZFeedRate ?: 1500
        override fun setFeedratre(settings: AppSettings, feedrate: Int) = settings.copy(moveZFeedRate = feedrate)
    }

    private class XInvertedMenuItem(instanceId: String) : InvertDirectionMenuItem(instanceId) {
        override val itemId = "x_inverted"
        override val title = getString("move_controls___x_direction_inverted")
        /**
         * A missing instance or missing settings reads as not inverted.
         */
        override fun getInverted(settings: AppSettings?) = settings?.moveXInverted ?: false
        override fun setInverted(settings: AppSettings, inverted: Boolean) = settings.copy(moveXInverted = inverted)
    }

    private class YInvertedMenuItem(instanceId: String) : InvertDirectionMenuItem(instanceId) {
        override val itemId = "y_inverted"
        override val title = getString("move_controls___y_direction_inverted")
        override fun getInverted(settings: AppSettings?) = settings?.moveYInverted ?: false
        override fun setInverted(settings: AppSettings, inverted: Boolean) = settings.copy(moveYInverted = inverted)
    }

    private class ZInvertedMenuItem(instanceId: String) : InvertDirectionMenuItem(instanceId) {
        override val itemId = "z_inverted"
        override val title = getString("move_controls___z_direction_inverted")
        override fun getInverted(settings: AppSettings?) = settings?.moveZInverted ?: false
        override fun setInverted(settings: AppSettings, inverted: Boolean) = settings.copy(moveZInverted = inverted)
    }

    /**
     * Subclasses supply only the field mapping, and this base handles display, validation and
     * saving.
     */
    private abstract class FeedrateMenuItem(private val instanceId: String) : InputMenuItem {
        /**
         * This is a getter, so the injector is asked for the repository again on every access.
         */
        private val repository: PrinterConfigurationRepository get() = SharedBaseInjector.get().printerConfigRepository
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Speed
        override val keyboardType = InputMenuItem.KeyboardType.Numbers
        override val inputHint get() = title
        override val canBePinned = false
        /**
         * The flow is built once, when the item is constructed. Null instance information maps to
         * the subclass default, so a value is still emitted while the printer is unknown.
         */
        override val currentValue: Flow<String> = repository.instanceInformationFlow(instanceId).map {
            getFeedrate(it?.appSettings).toString()
        }
        override var groupId = "feedrate"
        override val order = 1000

        /**
         * The item is hidden unless the server reports it can send G-code, because a feedrate is
         * only useful for issuing moves.
         */
        override suspend fun isVisible(context: MenuContext, info: SystemInfo) =
            info.capabilities.contains(SystemInfo.Capability.SendGcode)

        /**
         * The only check is that the input parsed as a number. Zero, negative and fractional
         * values all pass; for example, "12.7" is accepted.
         */
        override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = if (inputAsNumber == null) {
            getString("error_please_enter_a_value")
        } else {
            null
        }

        override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
            repository.updateAppSettings(instanceId) {
                // toInt truncates toward zero, so 2500.9 is stored as 2500. requireNotNull can
                // only fail if this runs without a passing validation.
                setFeedratre(it, requireNotNull(inputAsNumber?.toInt()) { "Missing float" })
            }
        }

        abstract fun getFeedrate(settings: AppSettings?): Int
        abstract fun setFeedratre(settings: AppSettings, feedrate: Int): AppSettings
    }

    private abstract class InvertDirectionMenuItem(private val instanceId: String) : ToggleMenuItem {
        override val canBePinned = false
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Move
        override var groupId = "inverted"
        override val order = 1001
        private val repository: PrinterConfigurationRepository get() = SharedBaseInjector.get().printerConfigRepository
        /**
         * This maps the same repository flow as the feedrate items, but emits a Boolean for the
         * toggle's state.
         */
        override val state = repository.instanceInformationFlow(instanceId).map {
            getInverted(it?.appSettings)
        }

        /**
         * The new toggle position is stored as is, through the subclass's copy of the settings.
         */
        override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
            repository.updateAppSettings(instanceId) { setInverted(it, enabled) }
        }

        abstract fun getInverted(settings: AppSettings?): Boolean
        abstract fun setInverted(settings: AppSettings, inverted: Boolean): AppSettings
    }

    class SpecialCommandMenuItem(
        private val instanceId: String,
        private val command: String,
        private val label: String,
    ) : MenuItem {
        companion object {
            /**
             * The id has the form prefix/command/label. escapePart removes every "/" from both
             * parts, so splitting yields exactly three pieces. For example, command "G28/X" with
             * label "Home" gives "move___special_command/G28%2FX/Home", and unescaping piece 1
             * restores "G28/X".
             */
            fun forItemId(itemId: String, instanceId: String) = itemId.split("/").let {
                SpecialCommandMenuItem(
                    instanceId = instanceId,
                    command = unescapePart(it[1]),
                    label = unescapePart(it[2]),
                )
            }

            /**
             * "%" must be escaped before "/". Otherwise a literal "%2F" in a command would be
             * indistinguishable from an escaped slash. Escaping first turns it into "%252F".
             */
            private fun escapePart(part: String) = part.replace("%", "%25").replace("/", "%2F")

            /**
             * Unescaping runs in reverse order. "%252F" contains no "%2F" match, so only the "%25"
             * step applies, and it returns "%2F" intact.
             */
            private fun unescapePart(part: String) = part.replace("%2F", "/").replace("%25", "%")
        }

        override val canBePinned = false
        override val order = 0
        /**
         * The id changes whenever the command or label changes, so it identifies the exact
         * shortcut.
         */
        override val itemId = "move___special_command/${escapePart(command)}/${escapePart(label)}"
        override val title = label
        override val icon = MenuIcon.ActionGeneric
        override var groupId = "commands"
        override val style = MenuItemStyle.Printer
        override suspend fun onClicked(host: MenuHost?) {
            try {
                // The command text is split on newlines, so each line is sent as its own G-code
                // within one batch. The call uses a timeout of 30000.
                SharedBaseInjector.get().executeGcodeCommandUseCase().execute(
                    ExecuteGcodeCommandUseCase.Param(
                        command = GcodeCommand.Batch(command.split("\n")),
                        timeout = 30000,
                        instanceId = instanceId,
                    )
                )
                // The menu closes after success or a timeout. Any other exception propagates and
                // leaves the menu open.
                host?.closeMenu()
            } catch (e: TimeoutCancellationException) {
                // Close the menu even if the command timed out
                host?.closeMenu()
            }
        }
    }
}
