/*
 * Three fixed menu items are built as anonymous objects: a revolving-options item, an item with a
 * secondary button and a toggle. Their group ids are "a" and "b", so a preview shows them in two
 * groups. The revolving and toggle items keep their state in a MutableStateFlow that their own
 * handlers write to. Picking an option or flipping the switch therefore changes what the preview
 * shows, with no storage behind it.
 */
package de.norlevo.octoapp.menu

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sample items of each kind, for previews of menus.
 */
object PreviewMenuItems {
    val revolvingOptions: MenuItem = object : RevolvingOptionsMenuItem {
        override val itemId = "preview_revolving"
        override var groupId = "a"
        override val order = 1
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Settings
        override val title = "Revolving options"
        override val canBePinned = false
        override val options = listOf(RevolvingOptionsMenuItem.Option("One", "1"), RevolvingOptionsMenuItem.Option("Two", "2"))
        // Starts on the value of option "One". handleOptionActivated writes the picked option's
        // value here, so the highlighted option follows each tap.
        override val activeValue = MutableStateFlow("1")
        override suspend fun handleOptionActivated(host: MenuHost, option: RevolvingOptionsMenuItem.Option) {
            activeValue.value = option.value
        }
    }

    val secondary: MenuItem = object : ConfirmedMenuItem {
        override val itemId = "preview_secondary"
        override var groupId = "b"
        override val order = 2
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Edit
        override val title = "With secondary button"
        override val canBePinned = false
        override val secondaryButtonIcon = MenuIcon.Delete
    }

    val toggle: MenuItem = object : ToggleMenuItem {
        override val itemId = "preview_toggle"
        override var groupId = "b"
        override val order = 3
        override val style = MenuItemStyle.OctoPrint
        override val icon = MenuIcon.Notifications
        override val title = "Toggle"
        override val canBePinned = false
        override val state = MutableStateFlow(true)
        override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
            state.value = enabled
        }
    }
}
