/*
 * Builds fourteen items, eleven switches and three option cyclers, all reading and writing one
 * ProgressWidgetSettings value in the shared preferences. Each item shows its state through a flow
 * derived from load(). On a change, an item reads the current settings once with first(), applies
 * its own copy lambda and hands the result to save(), so only its field changes. load and save
 * reach the items as function objects bound to this menu. The two local helpers only arrange the
 * arguments for the item constructors.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.RevolvingOptionsMenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.parcelize.Parcelize

/**
 * What the progress control shows: a switch per detail and the styles of the ETA, the print name
 * and the font size, kept in the app's preferences.
 */
@Parcelize
class ProgressControlsSettingsMenu : SimpleMenu {
    override val id get() = "progress_settings"
    override val title get() = getString("progress_widget___settings___title")

    /**
     * Maps the preferences' update flow anew on every call, so each item's state flow and each
     * handler's first() see the latest stored settings.
     */
    fun load(): Flow<ProgressWidgetSettings> = SharedBaseInjector.get().preferences.updatedFlow.map { it.progressWidgetSettings }

    /**
     * Replaces the whole stored settings object. Callers pass a copy of the latest value, so the
     * other fields keep their values.
     */
    fun save(settings: ProgressWidgetSettings) {
        SharedBaseInjector.get().preferences.progressWidgetSettings = settings
    }

    override suspend fun getMenuItems(): List<MenuItem> {
        val load = LoadProgressSettings(this)
        val save = SaveProgressSettings(this)
        // One key yields the item id, the title key and the field it updates, e.g. "show_speed"
        // gives the item id "progress_settings___show_speed".
        fun toggle(key: String, order: Int, state: Flow<Boolean>, update: ProgressWidgetSettings.(Boolean) -> ProgressWidgetSettings) =
            ProgressToggleMenuItem(key, order, state, load, save, update)
        // T ties the option values to one enum, so a picked value can be mapped back to its
        // constant in entries.
        fun <T : Enum<T>> options(key: String, order: Int, entries: List<T>, active: Flow<String>, update: ProgressWidgetSettings.(T) -> ProgressWidgetSettings) =
            ProgressOptionsMenuItem(key, order, entries, active, load, save, update)
        // Switches use orders 1 to 11 and option items 20 to 22. Each item gets its own state flow
        // built on a fresh load().
        return listOf(
            toggle("show_used_time", 1, ShowTimeUsedFlow(load())) { copy(showUsedTime = it) },
            toggle("show_left_time", 2, ShowTimeLeftFlow(load())) { copy(showLeftTime = it) },
            toggle("show_thumbnail", 3, ShowThumbnailFlow(load())) { copy(showThumbnail = it) },
            toggle("show_printer_message", 4, ShowPrinterMessageFlow(load())) { copy(showPrinterMessage = it) },
            toggle("show_layer", 5, ShowLayerInfoMenuItemFlow(load())) { copy(showLayer = it) },
            toggle("show_z_height", 6, ShowZHeightFlow(load())) { copy(showZHeight = it) },
            toggle("show_speed", 7, ShowSpeedFlow(load())) { copy(showSpeed = it) },
            toggle("show_max_speed", 8, ShowMaxSpeedMenuItemFlow(load())) { copy(showMaxSpeed = it) },
            toggle("show_flow", 9, ShowFlowMenuItemFlow(load())) { copy(showFlow = it) },
            toggle("show_max_flow", 10, ShowMaxFlowMenuItemFlow(load())) { copy(showMaxFlow = it) },
            toggle("show_filament_used", 11, ShowFilamentUsedFlow(load())) { copy(showFilamentUsed = it) },
            options("eta_style", 20, ProgressWidgetSettings.EtaStyle.entries, EtaStyleFlow(load())) { copy(etaStyle = it) },
            options("print_name_style", 21, ProgressWidgetSettings.PrintNameStyle.entries, PrintNameStyleFlow(load())) { copy(printNameStyle = it) },
            options("font_size", 22, ProgressWidgetSettings.FontSize.entries, FontSizeFlow(load())) { copy(fontSize = it) },
        )
    }

    private class ProgressToggleMenuItem(
        key: String,
        override val order: Int,
        override val state: Flow<Boolean>,
        private val load: () -> Flow<ProgressWidgetSettings>,
        private val save: (ProgressWidgetSettings) -> Unit,
        private val update: ProgressWidgetSettings.(Boolean) -> ProgressWidgetSettings,
    ) : ToggleMenuItem {
        override val itemId = "progress_settings___$key"
        override var groupId = "show"
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Settings
        override val title = getString("progress_widget___settings___$key")
        override val canBePinned = false

        /**
         * Takes only the first emitted settings, so the handler returns instead of collecting
         * forever. It then saves a copy with this one field set to enabled.
         */
        override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) = save(load().first().update(enabled))
    }

    private class ProgressOptionsMenuItem<T : Enum<T>>(
        key: String,
        override val order: Int,
        private val entries: List<T>,
        override val activeValue: Flow<String>,
        private val load: () -> Flow<ProgressWidgetSettings>,
        private val save: (ProgressWidgetSettings) -> Unit,
        private val update: ProgressWidgetSettings.(T) -> ProgressWidgetSettings,
    ) : RevolvingOptionsMenuItem {
        override val itemId = "progress_settings___$key"
        override var groupId = "style"
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Label
        override val title = getString("progress_widget___settings___$key")
        override val canBePinned = false
        /**
         * Titles use the lowercase enum name, e.g. a constant named Small would look up
         * "progress_widget___settings___option_small". The value stays the exact enum name.
         */
        override val options = entries.map { RevolvingOptionsMenuItem.Option(getString("progress_widget___settings___option_${it.name.lowercase()}"), it.name) }

        /**
         * Option values are the names of entries, set in options, so first { } finds the matching
         * constant. That constant is applied with update and saved.
         */
        override suspend fun handleOptionActivated(host: MenuHost, option: RevolvingOptionsMenuItem.Option) =
            save(load().first().update(entries.first { it.name == option.value }))
    }
}
