package de.norlevo.octoapp.menu

import de.norlevo.octoapp.engine.models.printer.PrinterState

enum class MenuItemStyle {
    Settings, Printer, OctoPrint, Neutral, Support
}

enum class MenuIcon {
    Edit, Delete, Label, Manual, Image, VideoCameraType, Plugins, Send, Speed, Move, ActionGeneric, TimeInterval, PostRoll,
    Stop, CoolDown, Color, PluginsOff, Server, Cloud, Notifications, TimeLeft, Battery, Settings, Zero, Block
}

enum class MenuTargetPlatform {
    Android
}

enum class MenuAnimation {
    Materials
}

/**
 * What the printer is doing when a menu is shown; items show or hide after it.
 */
enum class MenuContext {
    Prepare, Print, PrintPaused
}

/**
 * The menu context of a printer whose state has these flags.
 */
fun PrinterState.Flags.menuContext() = when {
    paused -> MenuContext.PrintPaused
    isPrinting() -> MenuContext.Print
    else -> MenuContext.Prepare
}
