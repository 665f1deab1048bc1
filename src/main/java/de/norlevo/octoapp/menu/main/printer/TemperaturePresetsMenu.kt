/*
 * Lists one item per temperature preset in the instance's printer config, in config order,
 * followed by the cool down item. Tapping a preset hands it to the apply use case, then closes the
 * menu.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.parcelize.Parcelize

/**
 * The temperature presets of the printer's settings, each applied with a tap, and the cool down.
 */
@Parcelize
class TemperaturePresetsMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "temperature_presets"
    override val title get() = getString("temperature_presets___title")

    /**
     * A missing config or missing settings gives an empty list via orEmpty, leaving only cool
     * down. Orders start at 300: the third preset gets 302.
     */
    override suspend fun getMenuItems(): List<MenuItem> =
        SharedBaseInjector.get().printerConfigRepository.get(instanceId)?.settings?.temperaturePresets.orEmpty().mapIndexed { index, preset ->
            ApplyTemperaturePresetMenuItem(instanceId, preset.name, order = 300 + index)
        } + CoolDownMenuItem(instanceId)

    private class ApplyTemperaturePresetMenuItem(private val instanceId: String, private val presetName: String, override val order: Int) : MenuItem {
        // The id comes from the preset name alone.
        override val itemId = "temperature_preset___$presetName"
        override var groupId = "presets"
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.ActionGeneric
        override val title = presetName
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            // The preset name is passed as presetId, with allowPresetExecution set to true.
            SharedBaseInjector.get().applyTemperaturePresetUseCase().execute(
                ApplyTemperaturePresetUseCase.Params(instanceId = instanceId, presetId = presetName, allowPresetExecution = true) { true }
            )
            // The menu closes only after execute returns, and only when a host is given.
            host?.closeMenu()
        }
    }
}
