package de.norlevo.octoapp.menu

import de.norlevo.octoapp.engine.models.system.SystemInfo
import kotlinx.coroutines.flow.Flow

/**
 * One entry of a menu. Items are sorted by order and grouped by groupId.
 */
interface MenuItem {
    val itemId: String
    var groupId: String
    val order: Int
    val style: MenuItemStyle
    val icon: MenuIcon
    val title: String
    val canBePinned: Boolean
    val showSuccess: Boolean get() = false
    val enforceSingleLine: Boolean get() = true
    val description: String? get() = null
    val rightDetail: Flow<String>? get() = null
    val supportedTargets: List<MenuTargetPlatform> get() = MenuTargetPlatform.entries

    suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) = true
    suspend fun isEnabled(context: MenuContext, systemInfo: SystemInfo) = true
    suspend fun onClicked(host: MenuHost?) = Unit
}

/**
 * An item switched on and off; a tap flips the state.
 */
interface ToggleMenuItem : MenuItem {
    val state: Flow<Boolean>
    suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean)
}

/**
 * An item whose tap asks for a value, which is validated and then handed to the item.
 */
interface InputMenuItem : MenuItem {
    val currentValue: Flow<String>
    val inputHint: String
    val keyboardType: KeyboardType get() = KeyboardType.Text

    /**
     * Returns the error to show, or null when the input is fine.
     */
    suspend fun onValidateInput(input: String, inputAsNumber: Float?): String?
    suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?)

    enum class KeyboardType {
        Text, Url, Numbers, NumbersNegative
    }
}

/**
 * An item cycling through options; a tap activates the option after the active one.
 */
interface RevolvingOptionsMenuItem : MenuItem {
    val options: List<Option>
    val activeValue: Flow<String>
    suspend fun handleOptionActivated(host: MenuHost, option: Option)

    data class Option(val label: String, val value: String)
}

/**
 * An item whose action runs only after the user confirmed it. It may carry a secondary button
 * with its own confirmation.
 */
interface ConfirmedMenuItem : MenuItem {
    val confirmationMessage: String? get() = null
    val confirmationPositiveAction: String? get() = null
    val secondaryButtonIcon: MenuIcon? get() = null
    val secondaryConfirmationMessage: String? get() = null
    val secondaryConfirmationPositiveAction: String? get() = null
    suspend fun onSecondaryClicked(host: MenuHost?) = Unit
}
