package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * The menus whose items can be pinned.
 */
@Serializable
enum class MenuId {
    MainMenu,
    Other,
    PrePrintWorkspace,
    PrintWorkspace,
    Widget,
}
