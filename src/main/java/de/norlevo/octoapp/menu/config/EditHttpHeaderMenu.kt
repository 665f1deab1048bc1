/*
 * Keeps a mutable copy of the headers it was given and lists one removable item per header, plus
 * an input item at the end. After each change it asks the host to reload, which rebuilds the list
 * from that copy. Both item classes hold the menu itself and write straight into its private map.
 * The caller reads the outcome through headers.
 */
package de.norlevo.octoapp.menu.config

import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.flowOf
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Edits the custom HTTP headers sent with every request to a printer: tapping a header removes it,
 * the input adds one written as "Name: value".
 */
@Parcelize
class EditHttpHeaderMenu(private val initialHeaders: Map<String, String>, val instanceId: String) : SimpleMenu {

    // The headers as edited; a menu rebuilt from a parcel starts over from the initial ones
    @IgnoredOnParcel
    private val current = initialHeaders.toMutableMap()
    /**
     * Returns the edited map itself, not a copy, so reading it later shows every edit made since.
     */
    val headers: Map<String, String> get() = current

    override val id get() = "edit_http_headers"
    override val title get() = getString("sign_in___custom_headers___title")

    /**
     * Header items are ordered by their position in the map (0, 1, ...). The add item follows with
     * order Int.MAX_VALUE, which keeps it last.
     */
    override suspend fun getMenuItems(): List<MenuItem> = current.entries.mapIndexed { index, (name, value) ->
        HeaderMenuItem(this, name, value, index)
    } + AddHeaderMenuItem(this)

    private class HeaderMenuItem(val menu: EditHttpHeaderMenu, val name: String, value: String, override val order: Int) : MenuItem {
        // Ids stay distinct because each name is a key of the map.
        override val itemId = "header_$name"
        override var groupId = "headers"
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Delete
        override val title = "$name: $value"
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            menu.current.remove(name)
            host?.reloadMenu()
        }
    }

    private class AddHeaderMenuItem(val menu: EditHttpHeaderMenu) : InputMenuItem {
        override val itemId = "add_header"
        override var groupId = "add"
        override val order = Int.MAX_VALUE
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Edit
        override val title get() = getString("sign_in___custom_headers___add")
        override val canBePinned = false
        override val currentValue = flowOf("")
        override val inputHint get() = getString("sign_in___custom_headers___hint")

        /**
         * Refuses input with no colon or only blanks before it. For "X-Key: abc" the name is
         * "X-Key" and null is returned. For "abc" the missing-delimiter default "" is blank, so
         * the error string is returned.
         */
        override suspend fun onValidateInput(input: String, inputAsNumber: Float?) =
            if (input.substringBefore(":", "").isBlank()) getString("sign_in___custom_headers___error") else null

        override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
            // Splits at the first colon and trims both sides, so "X-Key:  a:b " stores "X-Key" ->
            // "a:b". A name already present is overwritten, not added twice.
            menu.current[input.substringBefore(":").trim()] = input.substringAfter(":").trim()
            menuHost.reloadMenu()
        }
    }

}
